/*
 * Decides, per device and per user, which identification paths to take. A single instance, built
 * lazily through the holder, reads its settings once when constructed: a hex digit from the end of
 * an id string compared against a numeric threshold, two "start,end" ranges parsed by
 * UserSuffixConfig, and two boolean switches. The range checks recompute the user's last two
 * digits on every call, so they follow the current value. The thresholds and switches stay as they
 * were read at construction.
 */
package com.zaltatro.framework.musichunter.fp2013;

import android.text.TextUtils;

import c.a.a.a.a.f.a.b;
import c.a.a.a.a.f.a.c_2;

public class AudioIdentifyAlgorithmSample {
    //UUID 末位的十六进制值
    private int mMyNum;
    /**
     * Field initializers run in declaration order before the constructor body, so mUUID is already
     * set when the constructor reads its last character.
     */
    private String mUUID = c.a.a.a.a.f.e.c.b.M();
    private int mConfigNum = c_2.a().getConfigAsInt(b.E0, 0);
    private int userIdSuffix;
    private boolean switchRequestFC;
    private AudioIdentifyAlgorithmSample.UserSuffixConfig mFcConfig;
    private AudioIdentifyAlgorithmSample.UserSuffixConfig mFingerprintConfig;
    private boolean switchRequestLever2 = c_2.a().getConfigAsBoolean(b.z0, true);

    /**
     * The JVM initializes this holder class only on the first getInstance call and only once,
     * which gives one lazily built instance without locking.
     */
    public static class SingletonHolder {
        private static final AudioIdentifyAlgorithmSample INSTANCE = new AudioIdentifyAlgorithmSample();

        private SingletonHolder() {
        }
    }

    public static AudioIdentifyAlgorithmSample getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AudioIdentifyAlgorithmSample() {
        // The last character is parsed as hex, giving 0 to 15; a character that is not a hex digit
        // throws NumberFormatException and construction fails.
        this.mMyNum = Integer.parseInt(mUUID.charAt(mUUID.length() - 1) + "", 16);
        this.userIdSuffix = (int) (c.a.a.a.a.c.c_2.f() % 100L);
        String confogFC = c_2.a().getConfig(b.H0);
        String fingerprintConfig = c_2.a().getConfig(b.B0);
        mFcConfig = UserSuffixConfig.parse(confogFC);
        mFingerprintConfig = UserSuffixConfig.parse(fingerprintConfig);
        this.switchRequestFC = c_2.a().getConfigAsBoolean(b.G0, true);
    }

    /**
     * 计算当前用户 id 的末两位是否在配置之间
     */
    public boolean shouldUseFC() {
        // For a non-negative value, % 100 keeps the last two decimal digits, e.g. 123457 gives 57,
        // which must then fall inside the inclusive configured range.
        userIdSuffix = (int) (c.a.a.a.a.c.c_2.f() % 100L);
        return userIdSuffix >= mFcConfig.startIndex && userIdSuffix <= mFcConfig.endIndex;
    }

    /**
     * 配置中控制是否使用 fc 的开关字段
     */
    public boolean shouldUseFCByHeng() {
        return switchRequestFC;
    }

    public boolean shouldInterceptRequestFingerprint() {
        userIdSuffix = (int) (c.a.a.a.a.c.c_2.f() % 100L);
        return userIdSuffix >= mFingerprintConfig.startIndex && userIdSuffix <= mFingerprintConfig.endIndex;
    }

    public boolean shouldUseNewAlgorithm() {
        // Passes for mConfigNum of the 16 possible digits: with mConfigNum 4 only digits 0 to 3
        // pass, and the default of 0 never passes.
        return mMyNum < mConfigNum;
    }

    public boolean shouldUseSecondLever() {
        return switchRequestLever2;
    }


    /**
     * 表示识别末两位的起始和结束值
     */
    public static class UserSuffixConfig {
        private static final String COMMA = ",";
        private static final int RADIX10 = 10;
        public int startIndex;
        public int endIndex;

        public UserSuffixConfig(int startIndex, int endIndex) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        private static UserSuffixConfig createDefault() {
            // With both bounds at -1, the inclusive range admits no suffix from 0 to 99.
            return new UserSuffixConfig(-1, -1);
        }

        public static UserSuffixConfig parse(String config) {
            // split drops trailing empty strings, so "5," yields one part and falls back to the
            // default, while ",5" yields two parts.
            if (TextUtils.isEmpty(config) || config.split(COMMA).length != 2) {
                return createDefault();
            }
            String[] cs = config.split(COMMA);
            int start = -1;
            String startText = cs[0];
            try {
                if (!TextUtils.isEmpty(startText)) {
                    // Each bound is parsed on its own: "abc,5" gives start -1 and end 5, and a
                    // bound that is empty or unparsable stays -1.
                    start = Integer.parseInt(startText, RADIX10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String endText = cs[1];
            int end = -1;
            try {
                if (!TextUtils.isEmpty(endText)) {
                    end = Integer.parseInt(endText, RADIX10);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new UserSuffixConfig(start, end);
        }
    }
}
