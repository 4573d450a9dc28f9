package com.ibm.webos.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * This class provides utility methods for formatting messages.
 */
public abstract class MsgUtil implements LogMsgType {

    /**
     * Formats key messages using the US locale.
     * @param key the key to the ResourceBundle
     * @param args array of message replacement arguments
     * @param bname bundlename
     * @return formatted message
     * @exception MissingResourceException if message is not found in bundle.
     */
    public static String formatMsg(String key, Object[] args, String bname) throws MissingResourceException {
        String msg;
        ResourceBundle msgBundle;

        msgBundle = ResourceBundle.getBundle(bname, Locale.US);
        msg = msgBundle.getString(key);
        return MessageFormat.format(msg, args);
    }

    /**
     * Formats key messages using the US locale, falling back to an error
     * description if the message cannot be found.
     * @param key the key to the ResourceBundle
     * @param args array of message replacement arguments
     * @param bname bundle name
     * @return formatted message
     */
    public static String formatMsgDefault(String key, Object[] args, String bname) {
        String s;

        try {
            s = formatMsg(key, args, bname);
        } catch (MissingResourceException e) {
            // describe the missing message instead
            s = formatMsgError(key, args, e);
        }

        return s;
    }


    /**
     * Formats resource bundle not found error message. This will be called
     * if we can't find the message.
     * @param key the key to the ResourceBundle
     * @param args array of message replacement arguments
     * @param e resource bundle not found exception.
     * @return formatted message
     */
    public static String formatMsgError(String key, Object[] args,
                                        MissingResourceException e) {

        StringBuffer sb = new StringBuffer();
        sb.append("(").append(key).append(") ").append(e.getMessage()).append(" [").append(
            args == null ? "" : StringUtil.concat(args, 0, args.length, ", ")).append("]");

        return sb.toString();
    }

    /**
     * Returns a mask as a long.
     * @param s the mask in string form; a leading '-' on a token removes its bits.
     * @param log LogInterface instance for logging errors
     */
    public static long maskLongValue(String s, LogInterface log) {
        long result = 0;

        StringTokenizer st = new StringTokenizer(s);

        while (st.hasMoreElements()) {

            String nextToken = st.nextToken();
            boolean add;

            char c = nextToken.charAt(0);

            if (c == '-') {
                add = false;
                nextToken = nextToken.substring(1);
            } else {
                add = true;
            }

            long nextVal = 0;

            if (nextToken.equals("TYPE_INFO") ||
                nextToken.equals("TYPE_INFORMATION")) {
                nextVal = 1L;
            } else if (nextToken.equals("TYPE_WARN") ||
                       nextToken.equals("TYPE_WARNING")) {
                nextVal = 2L;
            } else if (nextToken.equals("TYPE_ERR") ||
                       nextToken.equals("TYPE_ERROR")) {
                nextVal = 4L;
            } else if (nextToken.equals("TYPE_FATAL")) {
                nextVal = 8L;
            } else if (nextToken.equals("TYPE_DEFAULT_MESSAGE")) {
                nextVal = 15L;
            } else if (nextToken.equals("TYPE_API")) {
                nextVal = 16L;
            } else if (nextToken.equals("TYPE_CALLBACK")) {
                nextVal = 32L;
            } else if (nextToken.equals("TYPE_ENTRY_EXIT")) {
                nextVal = 64L;
            } else if (nextToken.equals("TYPE_ERROR_EXC")) {
                nextVal = 128L;
            } else if (nextToken.equals("TYPE_MISC_DATA")) {
                nextVal = 256L;
            } else if (nextToken.equals("TYPE_OBJ_CREATE")) {
                nextVal = 512L;
            } else if (nextToken.equals("TYPE_OBJ_DELETE")) {
                nextVal = 1024L;
            } else if (nextToken.equals("TYPE_PRIVATE")) {
                nextVal = 2048L;
            } else if (nextToken.equals("TYPE_PUBLIC")) {
                nextVal = 4096L;
            } else if (nextToken.equals("TYPE_STATIC")) {
                nextVal = 8192L;
            } else if (nextToken.equals("TYPE_SVC")) {
                nextVal = 16384L;
            } else if (nextToken.equals("TYPE_LEVEL1")) {
                nextVal = 65536L;
            } else if (nextToken.equals("TYPE_LEVEL2")) {
                nextVal = 131072L;
            } else if (nextToken.equals("TYPE_LEVEL3")) {
                nextVal = 262144L;
            } else if (nextToken.equals("TYPE_PERF")) {
                nextVal = 32768L;
            } else if (nextToken.equals("TYPE_DEFAULT_TRACE")) {
                nextVal = 32752L;
            } else if (nextToken.equals("TYPE_ALL")) {
                nextVal = -1L;
            } else if (nextToken.equals("TYPE_PLUGGABLE")) {
                nextVal = 16777216L;
            } else if (nextToken.equals("TYPE_COMMAND")) {
                nextVal = 33554432L;
            } else if (nextToken.equals("TYPE_HANDLER")) {
                nextVal = 67108864L;
            } else if (nextToken.equals("TYPE_ALWAYS")) {
                nextVal = -16777217L;
            } else if (nextToken.equals("TYPE_HTOD")) {
                nextVal = 268435456L;
            } else if (nextToken.equals("TYPE_FILEMGR")) {
                nextVal = 536870912L;
            } else if (nextToken.equals("TYPE_ODG")) {
                nextVal = 1073741824L;
            } else if (nextToken.equals("TYPE_UPDATESINK")) {
                nextVal = 2147483648L;
            } else if (nextToken.equals("TYPE_PUBLISH")) {
                nextVal = 4294967296L;
            } else if (nextToken.equals("TYPE_CONFIG")) {
                nextVal = 8589934592L;
            } else if (nextToken.equals("TYPE_ACKMSG")) {
                nextVal = 17179869184L;
            } else if (nextToken.equals("TYPE_KEEPALIVE")) {
                nextVal = 137438953472L;
            } else if (nextToken.equals("TYPE_DEFER")) {
                nextVal = 274877906944L;
            } else if (nextToken.equals("TYPE_WEBSERVER")) {
                nextVal = 34359738368L;
            } else if (nextToken.equals("TYPE_ASSEMBLE")) {
                nextVal = 68719476736L;
            } else if (nextToken.equals("TYPE_EXTENSION00")) {
                nextVal = 1099511627776L;
            } else if (nextToken.equals("TYPE_EXTENSION01")) {
                nextVal = 2199023255552L;
            } else if (nextToken.equals("TYPE_EXTENSION02")) {
                nextVal = 4398046511104L;
            } else if (nextToken.equals("TYPE_EXTENSION03")) {
                nextVal = 8796093022208L;
            } else if (nextToken.equals("TYPE_EXTENSION04")) {
                nextVal = 17592186044416L;
            } else if (nextToken.equals("TYPE_EXTENSION05")) {
                nextVal = 35184372088832L;
            } else if (nextToken.equals("TYPE_EXTENSION06")) {
                nextVal = 70368744177664L;
            } else if (nextToken.equals("TYPE_EXTENSION07")) {
                nextVal = 140737488355328L;
            } else if (nextToken.equals("TYPE_EXTENSION08")) {
                nextVal = 281474976710656L;
            } else if (nextToken.equals("TYPE_EXTENSION09")) {
                nextVal = 562949953421312L;
            } else if (nextToken.equals("TYPE_EXTENSION10")) {
                nextVal = 1125899906842624L;
            } else if (nextToken.equals("TYPE_EXTENSION11")) {
                nextVal = 2251799813685248L;
            } else if (nextToken.equals("TYPE_EXTENSION12")) {
                nextVal = 4503599627370496L;
            } else if (nextToken.equals("TYPE_EXTENSION13")) {
                nextVal = 9007199254740992L;
            } else if (nextToken.equals("TYPE_EXTENSION14")) {
                nextVal = 18014398509481984L;
            } else if (nextToken.equals("TYPE_EXTENSION15")) {
                nextVal = 36028797018963968L;
            } else if (log != null) {
                log.message(2L, "MsgUtil", "Warning", "MSGUTIL01", nextToken, null, "com_ibm_webos_util_UtilLog");
            }

            if (add) {
                result |= nextVal;
            } else {
                result &= ~nextVal;
            }
        }
        return result;
    }

}
