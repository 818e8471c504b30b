package net.telrovex.utils;

import java.util.Comparator;

import net.telrovex.sms.MySMS;

/**
 * Orders SMS by date, oldest first, so the newest is last. A missing date sorts first.
 */
public final class SmsDateComparator implements Comparator<MySMS> {

    @Override
    public int compare(MySMS first, MySMS second) {
        long firstTime = first.getDate() != null ? first.getDate().getTime() : 0L;
        long secondTime = second.getDate() != null ? second.getDate().getTime() : 0L;
        return Long.compare(firstTime, secondTime);
    }
}
