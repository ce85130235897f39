/*
 * Holds the game's fixed display text and colour data in static tables, and sets up the shared
 * font and its derived text measurements once, when the class loads. The static block first fills
 * the tables, then initialises the font subsystem and reads the font's metrics. Every metric field
 * depends on the font being ready, so the order of steps in that block matters. Other code reads
 * the text tables by index and asks getTip for a one-line hint by number.
 */
import com.app.platform.ui.Font;

public final class GameText {
    /**
     * Four packed integer colour values; this class only stores them.
     */
    public static final int[] colors;
    /**
     * Eleven consecutive byte values running from -120 up to -110.
     */
    public static final byte[] keyCodes;
    /**
     * Six packed integer colour values, indexed by position.
     */
    public static final int[] colorTable;
    /**
     * Not final, so other code can replace the whole array after load. Its entries are short text
     * fragments read by index. Empty strings sit between groups of entries, and one more ends the
     * table.
     */
    public static String[] textTableMain;
    /**
     * Not final, like textTableMain, and split the same way into groups with empty strings between
     * them and one at the end.
     */
    public static String[] textTableFooter;
    public static final Font font;
    public static final int fontHeight;
    public static final int wideCharWidth;
    public static final int halfFontHeight;
    public static final int lineHeight;

    static {
        colors = new int[]{10957058, 14643968, 1265626, 2792441};
        keyCodes = new byte[]{-120, -119, -118, -117, -116, -115, -114, -113, -112, -111, -110};
        colorTable = new int[]{1, 16777215, 0, 16711680, 65280, 255};
        // Any index lookup must stay within the array's length. An out-of-range index throws
        // rather than returning an empty string.
        GameText.textTableMain = new String[]{"\u6e38\u620f\u53ea\u652f\u6301", "\u7ad6\u5c4f", "<\u6e38\u620f\u7b80\u4ecb>", "\u8bb2\u8ff0\u4e86\u4e00\u4e2a\u666e", "\u901a\u7684\u5c71\u6751\u7a77\u5c0f", "\u5b50\uff0c\u5076\u7136\u4e4b\u4e0b", "\uff0c\u8de8\u5165\u5230\u4e00\u4e2a", "\u6c5f\u6e56\u5c0f\u95e8\u6d3e\uff0c", "\u6210\u4e86\u4e00\u540d\u8bb0\u540d", "\u5f1f\u5b50\u3002\u867d\u7136\u8d44", "\u8d28\u5e73\u5eb8\uff0c\u4f46\u4f9d", "\u9760\u81ea\u8eab\u52aa\u529b\u548c", "\u5408\u7406\u7b97\u8ba1\uff0c\u8fdb", "\u5165\u5230\u4fee\u4ed9\u8005\u7684", "\u884c\u5217\u5e76\u548c\u5176\u4ed6", "\u5de8\u67ad\u9b54\u5934\u3001\u4ed9", "\u5b97\u4ed9\u5e08\u5e76\u5217\u4e8e", "\u5c71\u6d77\u5185\u5916\u3002", "", "<\u64cd\u4f5c\u8bf4\u660e>", "\u65b9\u5411\u952e\uff1a\u3000\u3000", "\u63a7\u5236\u79fb\u52a8\u65b9\u5411", "\u4e2d\u5fc3\u952e\uff1a\u3000\u3000", "\u786e\u5b9a\u3001\u5bf9\u8bdd\u3001", "\u5b9d\u7bb1\u3000\u3000\u3000\u3000", "0\u952e\uff1a", "\u67e5\u770b\u4efb\u52a1", "1\u952e\uff1a", "\u836f\u8349\u50ac\u719f", "3\u952e\uff1a", "\u70bc\u4e39", "7\u952e\uff1a", "\u70bc\u5668", "9\u952e\uff1a", "\u5fa1\u5251\u98de\u884c", "", "\u5de6\u8f6f\u952e\uff1a\u83dc\u5355", "\u53f3\u8f6f\u952e\uff1a\u5546\u5e97", ""};
        GameText.textTableFooter = new String[]{"<\u6e38\u620f\u540d\u79f0>", "\u51e1\u4eba\u4fee\u4ed9\u4f20", "\u4e4b\u4e03\u6d3e\u516d\u5b97", "", "<\u6e38\u620f\u5f00\u53d1\u5546>", "\u793a\u4f8b\u8f6f\u4ef6\u5f00\u53d1", "(\u793a\u4f8b)\u6709\u9650", "\u516c\u53f8", "", "<\u5ba2\u670d\u7535\u8bdd>", "000-0000", "0000-000", "<\u5ba2\u670d\u90ae\u7bb1>", "cs@", "support.example", ""};
        // Font.init() must run before Font.getFont, because every metric field below is read from
        // the font it returns.
        Font.init();
        font = Font.getFont(0, 0, 8);
        // Base height, in pixels, for the other measurements. For example, a height of 13 gives
        // halfFontHeight 6 and lineHeight 17.
        fontHeight = GameText.font.getHeight();
        // Width of one fixed character in this font, measured once and reused, so callers don't
        // need to query the font again.
        wideCharWidth = GameText.font.charWidth('\u6211');
        // The shift halves the height and drops any remainder, so an odd height of 13 gives 6.
        halfFontHeight = GameText.fontHeight >> 1;
        // Adds four pixels of spacing to the font height, giving the distance from one line of
        // text to the next.
        lineHeight = GameText.fontHeight + 4;
    }

    /**
     * Maps a tip number to its text. Indices 0 to 19 each choose their own string, and any other
     * value, including a negative one, falls through to the default. Every path assigns s, so the
     * initial empty string is never returned.
     */
    public static String getTip(final int index) {
        String s = "";
        switch (index) {
            case 0: {
                s = "\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545";
                break;
            }
            case 1: {
                s = "\u6e38\u620f\u7cfb\u7edf\u4e2d\u53ef\u4ee5\u5373\u65f6\u4fdd\u5b58\u6e38\u620f";
                break;
            }
            case 2: {
                s = "\u6e38\u620f\u4e2d9\u952e\u4f7f\u7528\u5fa1\u5251\u98de\u884c\uff0c\u7a7f\u8d8a\u969c\u788d\u4e0d\u89e6\u654c";
                break;
            }
            case 3: {
                s = "\u6e38\u620f\u4e2d0\u952e\u53ef\u4ee5\u5feb\u901f\u67e5\u770b\u4efb\u52a1";
                break;
            }
            case 4: {
                s = "\u6e38\u620f\u4e2d 1 \u952e\u53ef\u4ee5\u5feb\u901f\u50ac\u719f\u836f\u8349";
                break;
            }
            case 5: {
                s = "\u50a8\u7269\u888b\u4e2d\u85cf\u6709\u88c5\u5907\u3001\u91d1\u94b1\u548c\u70bc\u5668\u6750\u6599";
                break;
            }
            case 6: {
                s = "\u4eba\u7269\u6280\u80fd\u968f\u7740\u4f7f\u7528\u6b21\u6570\u800c\u5347\u7ea7\u3002";
                break;
            }
            case 7: {
                s = "\u4f7f\u7528\u6740\u8f7b\u677e\u79d2\u6740\u5168\u90e8\u672c\u6b21\u6218\u6597\u5168\u90e8\u602a";
                break;
            }
            case 8: {
                s = "\u5546\u5e97\u91cc\u7684\u6cd5\u5668\u53ef\u4ee5\u5927\u5927\u63d0\u5347\u82f1\u96c4\u7684\u6218\u6597\u529b\u3002";
                break;
            }
            case 9: {
                s = "\u6536\u96c6\u836f\u8349\u53ef\u70bc\u5236\u4e39\u836f";
                break;
            }
            case 10: {
                s = "\u6536\u96c6\u7075\u6c14\u53ef\u50ac\u719f\u836f\u8349";
                break;
            }
            case 11: {
                s = "\u67d0\u4e9b\u4e39\u836f\u53ef\u589e\u52a0\u751f\u547d\u4e0a\u9650";
                break;
            }
            case 12: {
                s = "\u70bc\u4e39\u7cfb\u7edf\u53ef\u4ee5\u70bc\u51fa\u5404\u79cd\u6240\u9700\u4e39\u836f";
                break;
            }
            case 13: {
                s = "\u70bc\u5668\u7cfb\u7edf\u53ef\u4ee5\u70bc\u5236\u9ad8\u7b49\u6cd5\u5668\u8f7b\u677e\u6253\u602a";
                break;
            }
            case 14: {
                s = "\u9576\u5d4c\u8f85\u52a9\u6750\u6599\u53ef\u589e\u52a0\u6cd5\u5668\u5a01\u80fd";
                break;
            }
            case 15: {
                s = "\u592a\u9634\u706b\u7cbe\u53ef100%\u70bc\u5236\u6cd5\u5668\u6210\u529f";
                break;
            }
            case 16: {
                s = "\u4e09\u5473\u771f\u706b\u70bc\u5236\u5931\u8d25\u65f6\u4e3b\u6750\u6599\u4fdd\u7559";
                break;
            }
            case 17: {
                s = "\u7eaf\u9633\u5730\u706b\u70bc\u5236\u5931\u8d25\u65f6\u6750\u6599\u4f5c\u5e9f";
                break;
            }
            case 18: {
                s = "\u67d0\u4e9b\u4e39\u836f\u53ef\u589e\u52a0\u7075\u529b\u4e0a\u9650";
                break;
            }
            case 19: {
                s = "\u67d0\u4e9b\u4e39\u836f\u53ef\u589e\u52a0\u7ecf\u9a8c\uff0c\u514d\u9664\u6253\u602a\u5347\u7ea7\u7684\u67af\u71e5";
                break;
            }
            // Covers every index outside 0 to 19, so callers always get non-empty text.
            default: {
                s = "\u5982\u679c\u4f4e\u4e8e\u602a\u7269\u7b49\u7ea7\uff0c\u53ef\u4ee5\u5728\u9002\u5408\u5730\u70b9\u6253\u602a\u7ec3\u7ea7";
                break;
            }
        }
        return s;
    }
}
