/*
 * Decides, per event type kept in SharedPreferencesUtils, whether an upload may run now. Two
 * stored times drive it: a due time T, spread 1 to 7 days ahead at random, and a per-day slot N.
 * isReportTrack compares these with the clock and reschedules them, and the random and date
 * helpers produce and test the timestamps it stores.
 */
package com.heytap.openid.util;

import android.content.Context;

import java.util.Calendar;
import java.util.Random;

public class DcsUtils {
    public static long getRandomDailyTimestamp() {
        Calendar calendar = Calendar.getInstance();

        // 设置日历时间为当天的0点
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Midnight today plus a random offset below 86,400,000 ms gives a random instant within
        // the current local day, possibly already past.
        return calendar.getTimeInMillis() + (long) (Math.random() * 86400000);
    }

    /**
     * Adds 1 to 6 whole days and then a random part of one more day to now, so the result falls
     * between now + 1 day and now + 7 days.
     */
    public static long getRandomFutureTimestamp() {
        long currentTime = System.currentTimeMillis();
        Random random = new Random();

        // 产生1~6之间的随机数
        int randomDays = random.nextInt(6) + 1;

        // 将随机数转换为毫秒
        long randomMilliseconds = randomDays * 24 * 60 * 60 * 1000L;

        // 一天的毫秒数
        int dayMilliseconds = 24 * 60 * 60 * 1000;

        // 随机产生一天时间范围内的毫秒数
        long randomDayMilliseconds = random.nextInt(dayMilliseconds);

        // 返回当前时间加上随机时间间隔后的时间戳
        return currentTime + randomMilliseconds + randomDayMilliseconds;
    }

    /**
     * True from 00:00 to 01:59 local time.
     */
    public static boolean isBetween0To2() {
        Calendar calendar = Calendar.getInstance();

        // 获取当前时间的小时数（24小时制）
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // 判断是否在0点到2点之间
        return hour < 2;
    }

    /**
     * On first use (-1) only T is scheduled and false is returned. Once T has passed, a call
     * outside 00:00–01:59 with no slot reports at once. In that window a random slot N is set for
     * today instead, and the first call after N reports. Each true result schedules a new T and
     * clears N.
     */
    public static boolean isReportTrack(Context context, String type) {
        if (SharedPreferencesUtils.getInstance().getHashTrackTime(context, type) == -1) {
            SharedPreferencesUtils.getInstance().saveHashTrackTime(context, type, getRandomFutureTimestamp());
            SharedPreferencesUtils.getInstance().saveOAIDTrackTime(context, type, 0L);
            return false;
        }
        // 当前时间小于T则不上传，否则继续执行
        if (SharedPreferencesUtils.getInstance().getHashTrackTime(context, type) > System.currentTimeMillis()) {
            return false;
        }

        // 不在0到2点之间
        if (!isBetween0To2() && SharedPreferencesUtils.getInstance().getOAIDTrackTime(context, type) <= 0) { // N = 0
            // Outside the early-morning window with no slot set, the upload happens now and the
            // next one is scheduled 1 to 7 days out.
            LogUtils.d("isReportTrack M <= T !isBetween0To2() N <= 0 type: " + type);
            SharedPreferencesUtils.getInstance().saveHashTrackTime(context, type, getRandomFutureTimestamp());
            SharedPreferencesUtils.getInstance().saveOAIDTrackTime(context, type, 0L);
            return true;
        }

        long trackToday = SharedPreferencesUtils.getInstance().getOAIDTrackTime(context, type);
        // Example: at 01:00 with N = 0, N becomes a random time today such as 15:30; a call at
        // 16:00 finds N is today and has passed, and returns true.
        if (trackToday > 0 && isToday(trackToday)) { // N是今天的时间戳
            if (SharedPreferencesUtils.getInstance().getOAIDTrackTime(context, type) <= System.currentTimeMillis()) {
                LogUtils.d("isReportTrack N <= T type: " + type);
                SharedPreferencesUtils.getInstance().saveHashTrackTime(context, type, getRandomFutureTimestamp());
                SharedPreferencesUtils.getInstance().saveOAIDTrackTime(context, type, 0L);
                return true;
            }
        } else { // N配置不是今天
            // A slot left from an earlier day, or none set during 00:00–01:59, is replaced by a
            // fresh random time today, and this call reports nothing.
            SharedPreferencesUtils.getInstance().saveOAIDTrackTime(context, type, getRandomDailyTimestamp());
        }

        return false;
    }

    public static boolean isToday(long trackToday) {
        Calendar today = Calendar.getInstance();
        Calendar otherDay = Calendar.getInstance();
        otherDay.setTimeInMillis(trackToday);

        // Compares year, month and day in the default time zone, so the time of day is ignored.
        return today.get(Calendar.YEAR) == otherDay.get(Calendar.YEAR) &&
                today.get(Calendar.MONTH) == otherDay.get(Calendar.MONTH) &&
                today.get(Calendar.DAY_OF_MONTH) == otherDay.get(Calendar.DAY_OF_MONTH);
    }
}
