/*
 * Static helpers shared by the screens. The password path chains three of them the way Login does:
 * md5 hashes the text, getPubKey turns MainApplication.publicKey into an RSA key, and
 * encryptDataByPublicKey returns Base64 ciphertext. Each of the three catches its failure, prints
 * it and returns null, so a null can pass on to the next step. The rest converts images, dates,
 * times and units and wraps small platform calls.
 */
package com.landevo.android.merchant.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;

/**
 * 工具类
 */
public class Tools {

    /**
     * 11位大陆手机号
     */
    public static boolean isPhoneNumber(String phone) {
        // Eleven digits: a 1, then a second digit from 3 to 9; a number beginning with 12 fails,
        // and a null argument throws.
        return phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 小写十六进制的MD5
     */
    public static String md5(String text) {
        try {
            // Takes the text's bytes in the platform default charset; the 16-byte digest becomes
            // 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 由服务器的Base64 X.509文本得到RSA公钥
     */
    public static PublicKey getPubKey(String key) {
        try {
            // Malformed Base64, a null key or a key that is not X.509 RSA all end in the catch and
            // return null.
            byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            return KeyFactory.getInstance("RSA").generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 公钥加密，返回Base64密文
     */
    public static String encryptDataByPublicKey(byte[] data, PublicKey publicKey) {
        try {
            // PKCS#1 padding limits the input to the key length minus 11 bytes, which is enough
            // for the 32-character digest; DEFAULT Base64 output contains line breaks.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从服务器获取公钥
     */
    public static void getPublicKey() {
        // Runs synchronously on the caller's thread; MainActivity calls it from a background
        // thread.
        MainApplication.publicKey = MainApplication.commonControllerAPI.getPublicKey(MainApplication.deviceId);
    }

    /**
     * Base64图片转Bitmap
     */
    public static Bitmap stringtoBitmap(String string) {
        byte[] bytes = Base64.decode(string, Base64.DEFAULT);
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Bitmap转Base64
     */
    public static String getImageBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 80, so transparency is lost and every call compresses again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static int dp2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28
        // px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 今天的日期，如"yyyyMMdd"
     */
    public static String getToday(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * 把毫秒时间戳文本按pattern格式化
     */
    public static String setTimePattern(String pattern, String time) {
        // time must be decimal milliseconds since the epoch; non-numeric text throws
        // NumberFormatException.
        return new SimpleDateFormat(pattern).format(new Date(Long.valueOf(time)));
    }

    /**
     * 经过的时间，分钟不按60进位到小时，如"mm:ss"显示"75:09"
     */
    public static String getFormattedTime(long time, String pattern) {
        long minutes = time / 60000;
        // E.g. 65000 ms gives 1 minute and 5 seconds, so "mm:ss" reads "01:05".
        long seconds = time / 1000 % 60;
        return pattern.replace("mm", String.format("%02d", minutes)).replace("ss", String.format("%02d", seconds));
    }

    /**
     * [0] 剩余（或超时）时间的文字，[1] 已超过expiredAt时为"negative"，否则为"positive"
     */
    public static String[] getTimeDifference2(Date now, Date expiredAt) {
        String[] result = new String[2];
        long diff = expiredAt.getTime() - now.getTime();
        // Exactly at expiry the difference is 0 and counts as positive.
        if (diff < 0) {
            // The division truncates, so 90 seconds late shows 1 minute, and less than a minute
            // late shows 0.
            result[0] = "超时" + (-diff / 60000) + "分钟";
            result[1] = "negative";
        } else {
            result[0] = "剩余" + (diff / 60000) + "分钟";
            result[1] = "positive";
        }
        return result;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * 打开拨号界面
     */
    public static void diallPhone(String phoneNum, Context context) {
        // ACTION_DIAL only fills in the dialer; the user places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
        context.startActivity(intent);
    }

    /**
     * 播放一次提示音
     */
    public static void playOneSound(Context context, String uri) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(uri));
        // create returns null when the source cannot be prepared, and then nothing plays.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releasing in the completion callback frees the player after its single play,
                    // since no other reference to it is kept.
                    mp.release();
                }
            });
            mediaPlayer.start();
        }
    }

    public static String toURLEncoded(String text) {
        try {
            // Uses form encoding, so spaces become "+"; "" is returned only if UTF-8 were
            // unsupported.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
}
