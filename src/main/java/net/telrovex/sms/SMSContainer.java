package net.telrovex.sms;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * What SmsCache stores under its container key: each device id with its SMS list.
 */
public final class SMSContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, List<MySMS>> sms;

    public HashMap<String, List<MySMS>> getSms() {
        return sms;
    }

    public void setSms(HashMap<String, List<MySMS>> sms) {
        this.sms = sms;
    }
}
