/*
 * Keeps the saved phone number, password and flag in the "glpda" record store and routes menu
 * actions to their forms. navigate stores the chosen action, puts up a progress screen and starts
 * a worker thread. The worker's run builds the form for that action and makes it current. The
 * forms share this object for the request client, the display and displayBefore, the screen they
 * return to. errorMessage turns server result codes into user-facing messages.
 */
package jaldaRo;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import room.GLWorld;

public class PortalController implements Runnable {
    /**
     * navigate and run both branch on these action values.
     */
    public static int ACTION_CHANGE_PASSWORD = 2;
    public static int ACTION_CLEAR_RECORDS = 6;
    public static int ACTION_FETCH_FEE_TERMS = 3;
    public static int ACTION_FETCH_SERVICE_TERMS = 0;
    public static int ACTION_RESET_PASSWORD = 1;
    public static int ACTION_SHOW_PROGRESS = 4;
    public static int ACTION_UNSUBSCRIBE = 5;
    /**
     * Cached copies of the three records. They stay null when the store is created fresh or fails
     * to open, and the getters treat null as missing.
     */
    private byte[] flagBytes;
    private RecordStore recordStore;
    protected PdaCommandSender client;
    protected ClearRecordForm clearForm;
    protected ChangePasswordForm changePasswordForm;
    protected VerifyCodeForm orderForm;
    protected Displayable displayBefore;
    protected FeeTermsForm feeTermsForm;
    protected AgreementForm agreementForm;
    protected GLWorld gameWorld;
    protected SmsPasswordForm smsPasswordForm;
    private byte[] passwordBytes;
    /**
     * Written by navigate on the calling thread and read by run on the worker thread it starts.
     */
    private int pendingAction;
    protected PasswordRecoveryForm passwordRecoveryForm;
    private byte[] phoneBytes;
    protected UnsubscribeForm unsubscribeForm;
    protected UserVerifyForm progressForm;
    protected PhoneNumberForm phoneNumberForm;

    public PortalController(GLWorld gameWorld, Displayable menu) {
        // Called before gameWorld and client are set. It touches only the record store and the
        // cached byte arrays.
        openRecordStore();
        this.gameWorld = gameWorld;
        this.client = new PdaCommandSender(this);
        // The menu itself: a command chosen from the host's menu list runs while that list is current.
        this.displayBefore = menu;
    }

    // records: 1 = phone number, 2 = password, 3 = flag
    public void openRecordStore() {
        try {
            this.recordStore = RecordStore.openRecordStore("glpda", true);
            // A fresh store gets three one-byte zero records, which in a new RMS store receive ids
            // 1, 2 and 3, so the setters' setRecord calls have records to overwrite. The caches
            // are left null on this path, so the getters report nothing saved until a setter runs.
            if (this.recordStore.getNumRecords() == 0) {
                byte[] nullFlag = new byte[]{(byte) 0};
                this.recordStore.addRecord(nullFlag, 0, nullFlag.length);
                this.recordStore.addRecord(nullFlag, 0, nullFlag.length);
                this.recordStore.addRecord(nullFlag, 0, nullFlag.length);
                return;
            }
            this.phoneBytes = this.recordStore.getRecord(1);
            this.passwordBytes = this.recordStore.getRecord(2);
            this.flagBytes = this.recordStore.getRecord(3);
        } catch (RecordStoreException e) {
        }
    }

    public String getPhone() {
        try {
            String phone = new String(this.phoneBytes);
            Long.parseLong(phone);
            return phone;
        } catch (Exception e) {
            return null;
        }
    }

    public String getPassword() {
        try {
            String password = new String(this.passwordBytes);
            // Same numeric check as getPhone, so a password saved with non-digit characters reads
            // back as null.
            Long.parseLong(password);
            return password;
        } catch (Exception e) {
            return null;
        }
    }

    public String getFlag() {
        try {
            String flag = new String(this.flagBytes);
            // Unlike the other getters, a missing or non-numeric flag falls back to "1" instead of
            // null.
            Long.parseLong(flag);
            return flag;
        } catch (Exception e) {
            System.out.println("Errrrr");
            return "1";
        }
    }

    public void setPhone(String phoneNum) {
        // The cache is updated before the write, so if setRecord fails, getPhone still returns the
        // new value for this session while the store keeps the old one. String.getBytes uses the
        // platform default encoding.
        this.phoneBytes = phoneNum.getBytes();
        try {
            this.recordStore.setRecord(1, this.phoneBytes, 0, this.phoneBytes.length);
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreNotOpenException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    public void setPassword(String passWord) {
        this.passwordBytes = passWord.getBytes();
        try {
            this.recordStore.setRecord(2, this.passwordBytes, 0, this.passwordBytes.length);
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreNotOpenException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    public void setFlag(String flag) {
        this.flagBytes = flag.getBytes();
        try {
            this.recordStore.setRecord(3, this.flagBytes, 0, this.flagBytes.length);
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreNotOpenException e2) {
        } catch (RecordStoreException e3) {
        }
    }

    /**
     * Action 4 builds its UserVerifyForm right here on the calling thread, and run has no branch
     * for it. Every other action gets a progress screen here, and its form is built later by run
     * on the worker.
     */
    public void navigate(int action) {
        this.pendingAction = action;
        if (this.pendingAction == ACTION_FETCH_FEE_TERMS) {
            new ProgressCanvas("正在获取“收费条款”…").show();
        } else if (this.pendingAction == ACTION_FETCH_SERVICE_TERMS) {
            new ProgressCanvas("正在获取“梦网服务条款”…").show();
        } else if (this.pendingAction == ACTION_SHOW_PROGRESS) {
            this.progressForm = new UserVerifyForm(this);
            // Past the free tries the form fills itself later; shown empty, the host never focuses its fields.
            if (this.progressForm.size() > 0) {
                this.gameWorld.display.setCurrent(this.progressForm);
            }
        } else {
            new ProgressCanvas("正在发送请求…").show();
        }
        // A worker is started for every action. FeeTermsForm and UnsubscribeForm make their
        // blocking requests inside their constructors on this thread.
        new Thread(this).start();
    }

    public void run() {
        // Each branch builds a fresh form, stores it in its field and makes it current, replacing
        // the progress screen that navigate showed.
        if (this.pendingAction == ACTION_FETCH_SERVICE_TERMS) {
            this.agreementForm = new AgreementForm(this);
            this.gameWorld.display.setCurrent(this.agreementForm);
        } else if (this.pendingAction == ACTION_RESET_PASSWORD) {
            this.passwordRecoveryForm = new PasswordRecoveryForm(this);
            this.gameWorld.display.setCurrent(this.passwordRecoveryForm);
        } else if (this.pendingAction == ACTION_CHANGE_PASSWORD) {
            this.changePasswordForm = new ChangePasswordForm(this);
            this.gameWorld.display.setCurrent(this.changePasswordForm);
        } else if (this.pendingAction == ACTION_FETCH_FEE_TERMS) {
            this.feeTermsForm = new FeeTermsForm(this);
            this.gameWorld.display.setCurrent(this.feeTermsForm);
        } else if (this.pendingAction == ACTION_UNSUBSCRIBE) {
            this.unsubscribeForm = new UnsubscribeForm(this);
            this.gameWorld.display.setCurrent(this.unsubscribeForm);
        } else if (this.pendingAction == ACTION_CLEAR_RECORDS) {
            this.clearForm = new ClearRecordForm(this);
            this.gameWorld.display.setCurrent(this.clearForm);
        }
    }

    /**
     * Maps a server result_id to a message. 0 maps to a success text, and any code not listed
     * falls to default: for example, 221 gives the fixed prefix followed by 221.
     */
    public static String errorMessage(int resultCode) {
        String errMsg;
        switch (resultCode) {
            case -900:
                errMsg = "系统忙，无法响应。";
                break;
            case -801:
                errMsg = "发送密码失败。";
                break;
            case -800:
                errMsg = "与DSMP通信失败。";
                break;
            case -300:
                errMsg = "与SP通讯失败。";
                break;
            case -273:
                errMsg = "更改密码失败，用户未注册。";
                break;
            case -272:
                errMsg = "获得密码失败，用户未注册。";
                break;
            case -271:
                errMsg = "更改梦网密码失败，原密码不正确。";
                break;
            case -261:
                errMsg = "请求按次计费（ITBS）失败，未知原因。";
                break;
            case -252:
                errMsg = "图片验证码无效。";
                break;
            case -251:
                errMsg = "SessionID无效。";
                break;
            case -243:
                errMsg = "注册失败，无法发送密码。";
                break;
            case -242:
                errMsg = "注册验证失败，梦网密码无效。";
                break;
            case -241:
                errMsg = "注册请求失败，用户已经注册。";
                break;
            case -232:
                errMsg = "取消订购请求失败，用户没有订购。";
                break;
            case -231:
                errMsg = "取消订购请求失败，未知原因。";
                break;
            case -223:
                errMsg = "订购请求失败。";
                break;
            case -222:
                errMsg = "订购请求失败，用户已经订购。";
                break;
            case -221:
                errMsg = "订购请求失败，未知原因。";
                break;
            case -213:
                errMsg = "用户鉴权失败，用户还没有注册。";
                break;
            case -212:
                errMsg = "用户鉴权失败，密码错误。";
                break;
            case -211:
                errMsg = "用户鉴权失败，未知原因。";
                break;
            case -203:
                errMsg = "业务鉴权失败，用户还未订购。";
                break;
            case -202:
                errMsg = "业务鉴权失败，用户还未注册。";
                break;
            case -201:
                errMsg = "业务鉴权失败，未知原因。";
                break;
            case -116:
                errMsg = "梦网密码错误。";
                break;
            case -115:
                errMsg = "无效的梦网密码。";
                break;
            case -114:
                errMsg = "无效的keyID。";
                break;
            case -113:
                errMsg = "无效的软件版本。";
                break;
            case -112:
                errMsg = "无效的服务商id。";
                break;
            case -111:
                errMsg = "无效的服务id。";
                break;
            case -110:
                errMsg = "无效的手机号码。";
                break;
            case -102:
                errMsg = "请求的数据有误。";
                break;
            case -101:
                errMsg = "请求的命令名称错误。";
                break;
            case -100:
                errMsg = "请求的xml语法错误。";
                break;
            case -9:
                errMsg = "客户端未正确传送手机号码和梦网密码。";
                break;
            case -8:
                errMsg = "未获得手机号码，请输入手机号码进行注册。";
                break;
            case -7:
                errMsg = "未获得手机号码，请输入手机号码、梦网密码及图片验证码。";
                break;
            case -6:
                errMsg = "未获得手机号码，请输入手机号码和梦网密码。";
                break;
            case -1:
                errMsg = "未知错误";
                break;
            case 0:
                errMsg = "处理成功";
                break;
            default:
                errMsg = new StringBuffer().append("不能解析的错误代码：").append(resultCode).toString();
                break;
        }
        return errMsg;
    }
}
