/*
 * Models one quiz question. The cursor constructor reads a database row, decodes its text columns,
 * splits input-style answers into text and expected values, and resolves the question image
 * through external files, bundled assets and the ZipFileProvider. The object then holds the user's
 * state (checked boxes, typed answers, flag, mark, video counter), which isInputCorrect grades.
 * Text and answer sizes come from widthDp and fontScale in the userDetails preferences, together
 * with AdBase.adShown. Static helpers turn bracket and brace markup into other forms and fill
 * placeholders from one question into another. Questions travel as Parcelables, and the write and
 * read orders must stay in step.
 */
package com.jalreza.de.units;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;

import com.jalreza.de.provider.ZipFileProvider;

import vendor.text.codec.util.TextDecoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Question implements Parcelable {
    /**
     * Defaults to the empty string, but the cursor constructor sets it to null when ZPRETEXT is
     * null; getPretext maps null back to empty.
     */
    private String pretext = "";
    private String answer1;
    private String answer2;
    private String answer3;
    private boolean isHtml = false;
    private boolean isLargeText;
    /**
     * Correctness flags for the three checkbox answers, read from ZVALID1-3 only for non-input
     * questions; isInputCorrect requires each box's checked state to equal its flag.
     */
    private boolean answer1Valid = false;
    private boolean answer2Valid = false;
    private boolean answer3Valid = false;
    private boolean isInput = false;

    /**
     * Screen width in dp and the user's font scale, loaded from the userDetails preferences and
     * carried through the parcel; every size method branches on widthDp and multiplies by
     * fontScale.
     */
    private int widthDp = 100;
    private float fontScale = 1;

    /**
     * Expected numeric answers for input questions, taken from the tokens marked with ^ in
     * answer1; inputValue2 stays empty unless a second marker exists.
     */
    private String inputValue1 = "";
    private String inputValue2 = "";

    /**
     * Text around the input fields: before the first marker, between the first and second, and
     * after the second, each trimmed.
     */
    private String inputText1 = "";
    private String inputText2 = "";
    private String inputText3 = "";

    private String userAnswer1 = "";
    private String userAnswer2 = "";

    /**
     * Set to 0 when answer1 held no ^ marker, 1 after one marker and 2 after two or more;
     * isInputCorrect compares that many values.
     */
    private int inputType = 0;
    private boolean flagged = false;
    private boolean checked1 = false;
    private boolean checked2 = false;
    private boolean checked3 = false;
    private boolean marked = false;

    /**
     * Catalog key from ZFRAGENKATALOG; it also feeds catalogNumber, the video file name, the image
     * lookup and getNumber.
     */
    private String catalog;

    /**
     * Holds the raw ZIMAGE value at first, then is replaced by the path findImageFile returns,
     * which may be null.
     */
    private String imageSrc;
    private Uri imageUri;

    private String videoFile;
    private String videoKey;
    private boolean isVideo;
    /**
     * Starts at 5 in the cursor constructor and is lowered by decrementVideoCounter; any value
     * below 5 counts as watched and switches image lookups from _anfang to _ende.
     */
    private int videoCounter;
    private boolean isEndVideo;

    private int rowId;
    private String questionText;
    private String testNumber;
    private String imageExtension;

    private String tip;
    private String typeList;
    /**
     * The typeList string without its first and last characters, split on commas; it is rebuilt
     * from typeList rather than parceled.
     */
    private String[] types;
    private String auxiliaryA = null;
    private String auxiliaryB = null;
    private String className = null;

    private int points;
    private int catalogNumber;

    private String largeImageName;
    private String comment;

    private String answer1ImageName = "";
    private String answer2ImageName = "";
    private String answer3ImageName = "";

    private boolean hasAnswer1Image = false;
    private boolean hasAnswer2Image = false;
    private boolean hasAnswer3Image = false;
    private boolean hasQuestionImage = false;

    private String questionImageName = "";

    private int oldId;
    private int qzgFlag;

    /**
     * Stays -1 until setTestId is called.
     */
    private int testId = -1;

    // set in the constructor when the record has an image
    private boolean hasImage;

    /**
     * Stays 0 unless setShuffleSeed is called; the cursor constructor never sets it, while the
     * parcel carries it.
     */
    private int shuffleSeed = 0;

    // manage text segments marked with square brackets
    public static String toBoldHtml(String string) {
        // Each [ opens a bold coloured run and each ] closes it, so [Stop] becomes bold coloured
        // Stop; a null input yields an empty string rather than null.
        return string != null ? string.replace("[", "<b><font color=\"#CC3399\">").replace("]", "</font></b>") : "";
    }

    public static String toSpanHtml(String string) {
        // Same bracket-to-tag mapping as toBoldHtml, producing a coloured span without bold.
        return string.replace("[", "<span style=\"color:#CC3399\">").replace("]", "</span>");
    }

    /**
     * Checks whether an image can be opened through the ZipFileProvider.
     *
     * @return the content uri if successful; null if failed.
     *
     * */
    private static Uri tryLoadThumb(Context context, String subfolder, String fname, String suffix, String ext) {
        try {
            ContentResolver cr = context.getContentResolver();
            // Builds gfx/<subfolder>/<md5 of fname><suffix>.<ext>; for example, subfolder large,
            // suffix _anfang and ext jpg give gfx/large/<hash>_anfang.jpg.
            String path = "gfx/" + subfolder + "/" + AppUtils.md5(fname) + suffix + "." + ext;
            Log.d("Question", "trying to load " + path);
            Uri contentUri = ZipFileProvider.buildContentUri(path);
            AssetFileDescriptor afd = cr.openAssetFileDescriptor(contentUri, "r");
            // The descriptor is opened only to prove the entry exists and is closed at once; a
            // null descriptor is turned into a NullPointerException so that it ends in the same
            // null return as a missing file.
            if (afd != null)
                afd.close();
            else
                throw new NullPointerException();
            return contentUri;
        } catch (FileNotFoundException e) {
            Log.w("Question", "FileNotFoundException in tryLoadThumbFromExtPack");
        } catch (NullPointerException e) {
            Log.w("Question", "NullPointerException in tryLoadThumbFromExtPack");
        } catch (IOException e) {
            Log.w("Question", "IOException in tryLoadThumbFromExtPack");
        }
        return null;
    }

    /**
     * Rearranges the words of tip in place. The words are padded with * to a multiple of 20, and
     * each block of 20 is scattered by the orders table, so word idx goes to slot orders[idx].
     * Trailing padding is blanked, and the words are joined with spaces. The cursor constructor
     * calls this once, after the tip is decoded.
     */
    private void reorderTip() {
        // fixed permutation applied to every block of 20 words
        int[] orders = {9, 5, 17, 11, 1, 6, 12, 10, 19, 15, 2, 0, 16, 4, 14, 3, 8, 18, 7, 13};

        String[] tipParts = tip.split(" ");
        int tipCount = tipParts.length;

        // Rounds the word count up to a multiple of 20: 3 words give 20, 20 words give 20, and 21
        // words give 40.
        int trueCount = (tipCount / 20) * 20;
        if (tipCount % 20 > 0) {
            trueCount += 20;
        }

        String[] tip1 = new String[trueCount];
        String[] tip2 = new String[trueCount];

        for (int i = 0; i < trueCount; i++) {
            if (i >= tipCount)
                tip1[i] = "*";
            else
                tip1[i] = tipParts[i];
        }

        // max is one more than the block count, so i runs over blocks 1 to n and (i - 1) * 20 is
        // each block's offset.
        int max = (trueCount / 20) + 1;
        for (int i = 1; i < max; i++) {
            // For the tip "a b c" this puts a in slot 9, b in slot 5, c in slot 17 and *
            // everywhere else in the first block.
            for (int idx = 0; idx < 20; idx++)
                tip2[orders[idx] + (i - 1) * 20] = tip1[idx + (i - 1) * 20];
        }

        // remove the asterisks if present
        for (int i = trueCount - 1; i > 0; i--) {
            // Only the run of * at the end of the array becomes a blank. The loop stops at the
            // first real word, so in the a b c example slots 19 and 18 are blanked and the padding
            // before slot 17 keeps its *.
            if (tip2[i].equals("*"))
                tip2[i] = " ";
            else
                break;
        }

        // copy the fixed array
        StringBuilder sb = new StringBuilder();
        // Every element, blanks included, is followed by a space, so the result ends with a space
        // and blanked slots leave runs of spaces.
        for (String s : tip2) {
            sb.append(s).append(" ");
        }

        tip = sb.toString();
    }

    /**
     * Fills the {…} groups of in, in order, with the {…} groups of from: the i-th group in in is
     * replaced by the contents of the i-th group in from. For example, in "Limit {x} km/h" with
     * from "{50}" gives "Limit 50 km/h". Extra groups in in are left as they are, extra groups in
     * from are ignored, and a null or empty from returns in unchanged.
     */
    public static String fillPlaceholders(String in, String from) {
        if (from == null || from.equals(""))
            return in;
        // The pattern is non-greedy, so "{a} and {b}" yields two groups, a and b, rather than one
        // spanning both.
        Pattern pattern = Pattern.compile("\\{(.*?)\\}");

        // save brackets
        if (in.contains("[")) {
            in = in.replace("[", "#a#");
            in = in.replace("]", "#b#");
        }
        // Both strings get the same substitution so that the group texts line up. The groups are
        // later spliced into a regular expression for replaceFirst, where a bracket would start a
        // character class.
        if (from.contains("[")) {
            from = from.replace("[", "#a#");
            from = from.replace("]", "#b#");
        }

        List<String> ctrlGroups = new ArrayList<>();
        List<String> fillGroups = new ArrayList<>();
        Matcher m = pattern.matcher(in);
        while (m.find()) {
            ctrlGroups.add(m.group(1));
        }
        m.reset();

        m = pattern.matcher(from);
        while (m.find()) {
            fillGroups.add(m.group(1));
        }
        // Each group text is wrapped in escaped braces and used as a pattern, and replaceFirst
        // always hits the leftmost match, so repeated identical groups such as {x} {x} are filled
        // in order.
        for (int i = 0; i < fillGroups.size(); i++) {
            if (ctrlGroups.size() > i)
                in = in.replaceFirst("\\{" + ctrlGroups.get(i) + "\\}", fillGroups.get(i));
        }
        // re-format to brackets
        if (in != null) {
            // Turns the #a# and #b# markers back into brackets, both in text that had them
            // originally and in filled values.
            if (in.contains("#a#")) {
                in = in.replace("#a#", "[").replace("#b#", "]");
            }
        }
        return in;
    }

    /**
     * Takes res as the template and dest as the source of fill values. Each text field of dest is
     * replaced by res's field with its placeholders filled from dest's current value, and dest
     * itself is returned. The tip is only touched when dest already has one.
     */
    public static Question copyFilledFrom(Question res, Question dest) {
        dest.setAnswer1(fillPlaceholders(res.getAnswer1(), dest.getAnswer1()));
        dest.setAnswer2(fillPlaceholders(res.getAnswer2(), dest.getAnswer2()));
        dest.setAnswer3(fillPlaceholders(res.getAnswer3(), dest.getAnswer3()));
        dest.setPretext(fillPlaceholders(res.getPretext(), dest.getPretext()));
        dest.setQuestionText(fillPlaceholders(res.getQuestionText(), dest.getQuestionText()));
        if (dest.getTip() != null) {
            dest.setTip(fillPlaceholders(res.getTip(), dest.getTip()));
        }
        dest.setComment(fillPlaceholders(res.getComment(), dest.getComment()));

        return dest;
    }

    /**
     * Character count of answer 1, 2 or 3; a null answer or any other index gives 0, which
     * computeLayoutSize treats as no answer.
     */
    private int answerLength(int i) {
        if (i == 1) {
            return (answer1 != null) ? answer1.length() : 0;
        } else if (i == 2) {
            return (answer2 != null) ? answer2.length() : 0;
        } else if (i == 3) {
            return (answer3 != null) ? answer3.length() : 0;
        }
        return 0;
    }

    /**
     * Drops every { and }, so "Limit {50}" becomes "Limit 50"; null gives an empty string.
     */
    public static String stripBraces(String data) {
        return (data != null) ? data.replace("{", "").replace("}", "") : "";
    }

    /**
     * Drops every [ and ] without adding markup, the plain-text counterpart to toBoldHtml; null
     * gives an empty string.
     */
    public static String stripBrackets(String data) {
        return (data != null) ? data.replace("[", "").replace("]", "") : "";
    }

    /**
     * Looks for an image file for origName and returns a path string or null. After - and . become
     * _, the MD5 of the name is looked up first as a file under the app's external files dir in
     * gfx/large, .jpg before .png, then as an asset under gfx/<folder>. Video questions look for
     * the _anfang still. An asset hit returns the asset path prefixed with "assets" and no
     * separator, for example assetsgfx/large/<hash>.jpg.
     */
    public static String findImageFile(Context c, String origName, String folder, boolean isVideo) {
        if (origName == null) {
            return null;
        }

        String fname = origName.replace("-", "_").replace(".", "_");

        // The external lookup uses the large subfolder whatever folder is passed; folder only
        // shapes the asset paths.
        File extDir = c.getExternalFilesDir(null);
        String hash = AppUtils.md5(fname);
        String fullPath = extDir + "/gfx/large/" + hash;

        if (isVideo) {
            Log.d("Question", "checking " + fullPath + "_anfang");
            File f = new File(fullPath + "_anfang.jpg");
            if (f.exists()) {
                return fullPath + "_anfang.jpg";
            } else {
                f = new File(fullPath + "_anfang.png");
                if (f.exists()) {
                    return fullPath + "_anfang.png";
                }
            }
        } else {
            Log.d("Question", "checking " + fullPath);
            File f = new File(fullPath + ".jpg");
            if (f.exists()) {
                return fullPath + ".jpg";
            } else {
                f = new File(fullPath + ".png");
                if (f.exists()) {
                    return fullPath + ".png";
                }
            }
        }

        c.getAssets();
        String hash2;
        if (isVideo) {
            hash2 = "gfx/" + folder + "/" + AppUtils.md5(fname) + "_anfang.jpg";
        } else {
            hash2 = "gfx/" + folder + "/" + AppUtils.md5(fname) + ".jpg";
        }
        try {
            Log.d("Question", "first try in getFKImage");
            // Opening and closing the asset is only an existence probe. An IOException moves on to
            // the .png name, which carries no _anfang suffix even for video.
            c.getAssets().open(hash2).close();
            return "assets" + hash2;
        } catch (IOException e) {
            String hash3 = "gfx/" + folder + "/" + AppUtils.md5(fname) + ".png";
            try {
                Log.d("Question", "second try in getFKImage");
                c.getAssets().open(hash3).close();
                return "assets" + hash3;
            } catch (IOException e2) {
                return null;
            }
        }
    }

    /**
     * Resolves the image through the ZipFileProvider instead of the file system, trying jpg, png,
     * JPG and PNG in that order and returning the first content Uri that opens, or null. It uses
     * the same name normalization as findImageFile.
     */
    public static Uri findImageUri(String origName, String folder, boolean isVideo, Context c) {
        if (origName == null) {
            return null;
        }
        String fname = origName.replace("-", "_").replace(".", "_");
        Uri u = null;

        Log.d("Question", "pre-uri fname: " + fname);

        String suff = isVideo ? "_anfang" : "";

        u = tryLoadThumb(c, folder, fname, suff, "jpg");
        if (u == null)
            u = tryLoadThumb(c, folder, fname, suff, "png");
        if (u == null)
            u = tryLoadThumb(c, folder, fname, suff, "JPG");
        if (u == null)
            u = tryLoadThumb(c, folder, fname, suff, "PNG");

        Log.d("Question", "getFKUri = " + ((u != null) ? u.toString() : "(null)"));
        return u;
    }

    /**
     * Builds a question from the cursor's current row, which the caller must have positioned. Text
     * columns are decoded when non-null, the tip is reordered and input answers are tokenized.
     * Image names are derived next, and the image is resolved last, once isVideo is known.
     */
    public Question(Cursor recordset, Context context) {
        // set the row ID
        try {
            // Column 3 is read by position, while every other column is looked up by name; a
            // failure is only logged and leaves rowId at 0.
            this.rowId = recordset.getInt(3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Missing preference keys fall back to 100 dp and a scale of 1.0.
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        this.widthDp = prefs.getInt("widthDp", 100);
        this.fontScale = prefs.getFloat("fontScale", 1.0f);

        this.questionText = recordset.getString(recordset.getColumnIndex("ZQUESTION"));
        if (this.questionText != null) {
            this.questionText = TextDecoder.decode(this.questionText);
        }

        this.pretext = recordset.getString(recordset.getColumnIndex("ZPRETEXT"));
        if (this.pretext != null) {
            this.pretext = TextDecoder.decode(this.pretext);
        }

        this.answer1 = recordset.getString(recordset.getColumnIndex("ZANSWER1"));
        if (this.answer1 != null) {
            this.answer1 = TextDecoder.decode(this.answer1);
        }
        this.answer2 = recordset.getString(recordset.getColumnIndex("ZANSWER2"));
        if (this.answer2 != null) {
            this.answer2 = TextDecoder.decode(this.answer2);
        }
        this.answer3 = recordset.getString(recordset.getColumnIndex("ZANSWER3"));
        if (this.answer3 != null) {
            this.answer3 = TextDecoder.decode(this.answer3);
        }

        this.testNumber = null;
        this.points = recordset.getInt(recordset.getColumnIndex("ZPOINTS"));
        this.catalog = recordset.getString(recordset.getColumnIndex("ZFRAGENKATALOG"));
        this.tip = recordset.getString(recordset.getColumnIndex("ZTIP"));
        if (this.tip != null) {
            this.tip = TextDecoder.decode(this.tip);
        }

        this.typeList = recordset.getString(recordset.getColumnIndex("ZTYPE"));
        // Strips the first and last characters before splitting, so "(1,2)" becomes the types 1
        // and 2.
        this.typeList = typeList.substring(1, typeList.length() - 1);
        this.types = typeList.split(",");

        this.qzgFlag = recordset.getInt(recordset.getColumnIndex("ZQZG"));
        this.oldId = recordset.getInt(recordset.getColumnIndex("ZOLDID"));

        this.imageSrc = recordset.getString(recordset.getColumnIndex("ZIMAGE"));
        this.imageUri = null;

        // imageExtension is taken from the raw ZIMAGE value, before imageSrc is later replaced by
        // a resolved path.
        if (this.imageSrc != null)
            this.imageExtension = AppUtils.getFileExtension(this.imageSrc);

        // Runs after the tip has been decoded, so the permutation works on decoded words.
        reorderTip();

        if (recordset.getInt(recordset.getColumnIndex("ZISHTML")) == 1) {
            this.isHtml = true;
        }

        StringBuilder builder1 = new StringBuilder();
        StringBuilder builder2 = new StringBuilder();
        StringBuilder builder3 = new StringBuilder();

        if (recordset.getInt(recordset.getColumnIndex("ZISINPUT")) == 1) {
            this.isInput = true;

            int currIdx = 0;
            // returnDelims is true, so each space comes back as its own token and the spacing
            // between words survives into the builders.
            StringTokenizer st = new StringTokenizer(this.answer1, " ", true);
            while (st.hasMoreElements()) {
                String current = (String) st.nextElement();
                // Any token containing ^ is treated as a marker, and its first character is
                // dropped. The first marker fills inputValue1, every later one overwrites
                // inputValue2, and each moves the text into the next builder. For "Answer ^42 km"
                // this gives inputText1 Answer, inputValue1 42, inputType 1 and inputText2 km.
                if (current.contains("^")) {
                    // a token marked with "^" holds an expected input value
                    if (this.inputValue1.equals("")) {
                        this.inputValue1 = current.substring(1);
                        this.inputType = 1;
                    } else {
                        this.inputValue2 = current.substring(1);
                        this.inputType = 2;
                    }
                    currIdx += 1;
                    continue;
                }
                switch (currIdx) {
                    case 0:
                        builder1.append(current);
                        break;
                    case 1:
                        builder2.append(current);
                        break;
                    case 2:
                        builder3.append(current);
                        break;
                    // Text after a third marker goes into no builder and is dropped.
                    default:
                        break;
                }
            }
            this.inputText1 = builder1.toString().trim();
            this.inputText2 = builder2.toString().trim();
            this.inputText3 = builder3.toString().trim();
        } else {
            // The validity flags are read only for non-input questions; input questions keep them
            // false.
            if (recordset.getInt(recordset.getColumnIndex("ZVALID1")) == 1) {
                this.answer1Valid = true;
            }
            if (recordset.getInt(recordset.getColumnIndex("ZVALID2")) == 1) {
                this.answer2Valid = true;
            }
            if (recordset.getInt(recordset.getColumnIndex("ZVALID3")) == 1) {
                this.answer3Valid = true;
            }
        }
        if (this.imageSrc != null) {
            this.imageSrc = imageSrc;
            // largeImageName is built from the raw ZIMAGE value by swapping normal for large.
            this.largeImageName = imageSrc.replace("normal", "large");
        }

        // Each answer image name has - and . turned into _, its first 13 characters dropped and
        // its last 4 dropped, then q prepended; for a name ending in .png the removed tail is
        // _png.
        if ((recordset.getString(recordset.getColumnIndex("ZANSWER1IMAGE"))) != null) {
            this.hasAnswer1Image = true;
            this.answer1ImageName = recordset.getString(recordset.getColumnIndex("ZANSWER1IMAGE"));
            this.answer1ImageName = answer1ImageName.replace(".", "_").replace("-", "_").substring(13);
            this.answer1ImageName = "q" + answer1ImageName.substring(0, answer1ImageName.length() - 4);
        }
        if ((recordset.getString(recordset.getColumnIndex("ZANSWER2IMAGE"))) != null) {
            this.hasAnswer2Image = true;
            this.answer2ImageName = recordset.getString(recordset.getColumnIndex("ZANSWER2IMAGE"));
            this.answer2ImageName = this.answer2ImageName.replace(".", "_").replace("-", "_").substring(13);
            this.answer2ImageName = "q" + answer2ImageName.substring(0, answer2ImageName.length() - 4);
        }
        if ((recordset.getString(recordset.getColumnIndex("ZANSWER3IMAGE"))) != null) {
            this.hasAnswer3Image = true;
            this.answer3ImageName = recordset.getString(recordset.getColumnIndex("ZANSWER3IMAGE"));
            this.answer3ImageName = answer3ImageName.replace(".", "_").replace("-", "_").substring(13);
            this.answer3ImageName = "q" + answer3ImageName.substring(0, answer3ImageName.length() - 4);
        }
        if ((recordset.getString(recordset.getColumnIndex("ZQUESTIONIMAGE"))) != null) {
            this.hasQuestionImage = true;
            this.questionImageName = recordset.getString(recordset.getColumnIndex("ZQUESTIONIMAGE"));
            // The question image drops 15 leading characters instead of 13; the rest of the
            // derivation matches the answer images.
            this.questionImageName = questionImageName.replace(".", "_").replace("-", "_").substring(15);
            this.questionImageName = "q" + questionImageName.substring(0, questionImageName.length() - 4);
        }
        // Concatenates the characters at positions 0 and 2 of the catalog key and parses them, so
        // 2.7.06-227 gives 27.
        this.catalogNumber = Integer.parseInt(recordset.getString(recordset.getColumnIndex("ZFRAGENKATALOG")).substring(0, 1) + recordset.getString(recordset.getColumnIndex("ZFRAGENKATALOG")).substring(2, 3));
        this.comment = recordset.getString(recordset.getColumnIndex("ZKOMMENTAR"));
        if (this.comment != null) {
            this.comment = TextDecoder.decode(this.comment);
        }
        // The counter starts at 5, meaning the video has not been watched yet; isLargeText and
        // isEndVideo start false.
        this.videoCounter = 5;
        this.isLargeText = false;
        this.isEndVideo = false;

        // is it a video question?
        try {
            // Any exception while reading ZISVIDEO, such as from an absent column, leaves isVideo
            // false.
            if (recordset.getInt(recordset.getColumnIndex("ZISVIDEO")) == 1) {
                this.isVideo = true;
                // The video name is the catalog key with . and - turned into _, so 2.7.06-227
                // becomes 2_7_06_227.mp4; videoKey is the MD5 of that name with .mp4 appended.
                this.videoFile = this.catalog.replace(".", "_").replace("-", "_");
                this.videoKey = AppUtils.md5(this.videoFile);
                this.videoFile += ".mp4";
                this.videoKey += ".mp4";
            } else {
                this.isVideo = false;
            }
        } catch (Exception e) {
            this.isVideo = false;
        }

        // set image
        if ((recordset.getString(recordset.getColumnIndex("ZIMAGE"))) != null) {
            // This runs last because findImageFile and findImageUri pick the _anfang still only
            // when isVideo is already set. Both look up by the catalog key, not by ZIMAGE, and
            // imageSrc is overwritten with a path or null.
            this.hasImage = true;
            String fkStr = recordset.getString(recordset.getColumnIndex("ZFRAGENKATALOG"));
            this.imageSrc = findImageFile(context, fkStr, "large", isVideo);
            this.imageUri = findImageUri(fkStr, "large", isVideo, context);
        }
    }

    public Uri getImageUri() {
        Log.d("Question", "getImageUri: " + imageUri);
        // Before the video has been watched the stored _anfang uri is returned. Once videoCounter
        // drops below 5, the same uri with _ende is returned instead, without changing imageUri.
        Uri u = this.imageUri;
        if ((u != null) && this.isVideo) {
            if (this.videoCounter < 5) {
                String us = this.imageUri.toString();
                us = us.replace("_anfang", "_ende");
                Log.d("Question", "video question; new uri: " + us);
                u = Uri.parse(us);
            }
        }
        return u;
    }

    public void setMarked(Boolean marked) {
        this.marked = marked;
    }

    public String getInputValue1() {
        return inputValue1;
    }

    public String getInputValue2() {
        return inputValue2;
    }

    public String getInputText1() {
        return inputText1;
    }

    public void setPretext(String text) {
        this.pretext = text;
    }

    public String getInputText2() {
        return inputText2;
    }

    public void setQuestionText(String text) {
        this.questionText = text;
    }

    public String getInputText3() {
        return inputText3;
    }

    public void setTestId(Integer testId) {
        this.testId = testId;
    }

    public Integer getInputType() {
        return inputType;
    }

    public void setTestNumber(String text) {
        this.testNumber = text;
    }

    public Integer getNumber() {
        // The -M- test comes first because any catalog containing -M- also contains -M. With -M-
        // oldId is returned, with only -M rowId is returned, and otherwise -1.
        if (catalog.contains("-M-")) {
            return oldId;
        } else if (catalog.contains("-M")) {
            return rowId;
        } else {
            return -1;
        }
    }

    public void setTip(String text) {
        this.tip = text;
    }

    public Integer getPoints() {
        return points;
    }

    public void setUserAnswer1(String text) {
        this.userAnswer1 = text;
    }

    public String getPretext() {
        return pretext != null ? pretext : "";
    }

    public void setUserAnswer2(String text) {
        this.userAnswer2 = text;
    }

    public String getQuestionText() {
        // replace <p> tag with <br> tag for catalog 2.7.06-227
        if ((questionText != null) && catalog.equals("2.7.06-227")
                && questionText.contains("<p>")) {
            // The replacement is written back to the field, so it happens once and later calls
            // return the stored text.
            questionText = questionText.replace("<p>", "<br>");
        }
        return questionText;
    }

    public void setVideoCounter(int c) {
        this.videoCounter = c;
    }

    public String getQuestionImageName() {
        return questionImageName;
    }

    /**
     * True when either typed answer is non-empty or any box is checked; unlike hasTextAnswer it
     * also counts checkboxes.
     */
    public Boolean hasUserAnswer() {
        return this.userAnswer1.length() > 0 || this.userAnswer2.length() > 0 ||
            this.checked1 || this.checked2 || this.checked3;
    }

    // this only applies to questions with regular text
    public Integer computeFontSize() {
        boolean ads = AdBase.adShown;
        // total is the length of the text after Html.fromHtml removes markup, so tags do not count
        // toward the thresholds.
        int total = Html.fromHtml(questionText).length(); // only for text questions
        boolean hasBreaks = questionText.contains("<br />") || questionText.contains("<br>");
        // emptyPre is true when the pretext is non-empty. It only matters on screens under 700 dp
        // with an ad and 121 to 200 characters, where it chooses 12 over 13.
        boolean emptyPre = pretext != null && pretext.length() > 0;
        // Under 700 dp the size falls with text length in tiers (above 300, 200, 120 and 55
        // characters) and is smaller with line breaks or an ad. Between 700 and 1100 dp it ranges
        // from 17 to 22. Exactly 700 dp and 1100 dp or more give 24 with an ad and 28 without. For
        // example, 400 dp, 150 characters, no breaks and no ad give 15.
        int fontSize = widthDp < 700 ? (total > 300 ? (widthDp < 600 ? 12 : 18) : (
                total > 200 ? (hasBreaks ? (ads ? 9 : 12) : (ads ? 11 : 13)) : (
                        total > 120 ? (hasBreaks ? (ads ? 12 : 14) : (ads ? (emptyPre ? 12 : 13) : 15))
                                : (total > 55 ? (hasBreaks ? (ads ? 15 : 16) : (ads ? 16 : 17))
                                        : (18))))) : (widthDp > 700 && widthDp < 1100) ? (
                total > 200 ? (hasBreaks ? 20 : ((ads && (total > 180)) ? 17 : 19)) : (22)
        ) : (ads ? 24 : 28);
        return fontSize;
    }

    public Integer getTextSizePx() {
        int fontSize = computeFontSize();
        Log.d("Question", "Question text size: " + fontSize);
        Log.d("Question", "Width dp: " + widthDp);
        // Long pretexts lose 3 more points on narrow screens with an ad before scaling. For
        // example, 15 with a 60-character pretext becomes 12, and a fontScale of 1.2 then gives
        // round(14.4) = 14.
        if (getPretext().length() > 50 && AdBase.adShown && widthDp < 700) {
            fontSize -= 3;
        }

        return Math.round(fontSize * fontScale);
    }

    public Integer getTestId() {
        return testId;
    }

    public Boolean isInputCorrect() {
        if (!isInput) {
            // For checkbox questions every box must match its validity flag exactly, so a missing
            // correct box and an extra wrong box both fail.
            return (checked1 == answer1Valid) && (checked2 == answer2Valid)
                    && (checked3 == answer3Valid);
        }

        if (inputType == 1) {
            try {
                // Commas become dots so that 3,5 and 3.5 compare equal as floats; an empty or
                // non-numeric answer throws in parseFloat and counts as wrong.
                String compValue = inputValue1.replace(",", ".");
                String compAns = userAnswer1.replace(",", ".");
                float arg1 = Float.parseFloat(compAns);
                float arg2 = Float.parseFloat(compValue);
                return arg1 == arg2;
            } catch (Exception e) {
                return false;
            }
        }

        if (inputType == 2) {
            try {
                String compVal1 = inputValue1.replace(",", ".");
                String compAns1 = userAnswer1.replace(",", ".");
                String compVal2 = inputValue2.replace(",", ".");
                String compAns2 = userAnswer2.replace(",", ".");
                float compValF1 = Float.parseFloat(compVal1);
                float compValF2 = Float.parseFloat(compVal2);
                float compAnsF1 = Float.parseFloat(compAns1);
                float compAnsF2 = Float.parseFloat(compAns2);
                return compAnsF1 == compValF1 && compAnsF2 == compValF2;
            } catch (Exception e) {
                return false;
            }
        }

        // An input question whose inputType is 0 is never correct.
        return false;
    }

    public String getTip() {
        try {
            // Re-decodes the tip's bytes, taken in the platform default charset, as UTF-8; a null
            // tip throws, the exception is caught and null is returned.
            return new String(tip.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return tip;
        } catch (NullPointerException e) {
            return tip;
        }
    }

    public String getTestNumber() {
        return testNumber;
    }

    public String getUserAnswer1() {
        return userAnswer1 != null ? userAnswer1 : "";
    }

    public String getUserAnswer2() {
        return userAnswer2 != null ? userAnswer2 : "";
    }

    public int getVideoCounter() {
        return videoCounter;
    }

    /**
     * @return true once the video was played, which takes a view from the counter of 5
     */
    public boolean isVideoWatched() {
        return videoCounter < 5;
    }

    public String getVideoFile() {
        return videoFile;
    }

    public boolean hasTextAnswer() {
        // Counts only typed answers, and null and empty are treated alike.
        if (userAnswer1 == null || userAnswer1.equals("")) {
            if (userAnswer2 == null || userAnswer2.equals("")) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public Boolean hasAnswer1Image() {
        return hasAnswer1Image;
    }

    public Boolean hasAnswer2Image() {
        return hasAnswer2Image;
    }

    public Boolean hasAnswer3Image() {
        return hasAnswer3Image;
    }

    public boolean isEndVideo() {
        return isEndVideo;
    }

    /**
     * Resets the user's answer state but leaves flagged and marked untouched.
     */
    public void clearChecked() {
        this.checked1 = false;
        this.checked2 = false;
        this.checked3 = false;
        this.userAnswer1 = "";
        this.userAnswer2 = "";
    }

    public boolean isQzgNone() {
        // True only when ZQZG was 0.
        return this.qzgFlag == 0;
    }

    public void decrementVideoCounter() {
        // Each call lowers the counter by one; the first call takes it from 5 to 4, which
        // isVideoWatched already reports as watched.
        --videoCounter;
        Log.e("Question", "Decremented video counter, new value: " + videoCounter);
    }

    public Boolean anyChecked() {
        return checked1 || checked2 || checked3;
    }

    public String getAnswer1() {
        return answer1;
    }

    public Boolean isMarked() {
        return marked;
    }

    public String getAnswer1ImageName() {
        return answer1ImageName;
    }

    public Boolean isHtml() {
        return isHtml;
    }

    public String getAnswer2() {
        return answer2;
    }

    public boolean hasImage() {
        return hasImage;
    }

    public String getAnswer2ImageName() {
        return answer2ImageName;
    }

    public Boolean isInput() {
        return isInput;
    }

    public String getAnswer3() {
        return answer3;
    }

    public Boolean isFlagged() {
        return flagged;
    }

    public String getAnswer3ImageName() {
        return answer3ImageName;
    }

    public Boolean hasQuestionImage() {
        return hasQuestionImage;
    }

    public boolean isLargeText() {
        return isLargeText;
    }

    public int getShuffleSeed() {
        return shuffleSeed;
    }

    public Boolean isAnswer1Valid() {
        return answer1Valid;
    }

    /**
     * Maps an answer's length to a text size in tiers by screen width: under 600 dp, 600 to 699 dp
     * (the final else), 700 to 1099 dp, and 1100 dp or more. Sizes are smaller when the question
     * has an image. A missing answer returns 100 so it never wins a minimum.
     */
    public int computeLayoutSize(int i) {
        int ansLen = answerLength(i);
        if (ansLen == 0) {
            return 100;
        } else if (widthDp < 600) {
            if (hasImage()) {
                // For example, 400 dp with an image and 95 characters returns 12; under 60
                // characters nothing here matches and the method ends with 20.
                if (ansLen >= 160) {
                    return 9;
                } else if (ansLen >= 130) {
                    return 10;
                } else if (ansLen >= 100) {
                    return 11;
                } else if (ansLen >= 90) {
                    return 12;
                } else if (ansLen >= 80) {
                    return 13;
                } else if (ansLen >= 60) {
                    return 14;
                }
            } else {
                if (ansLen >= 130) {
                    return 12;
                } else if (ansLen >= 110) {
                    return 13;
                } else if (ansLen >= 80) {
                    return 14;
                } else if (ansLen >= 60) {
                    return 15;
                }
            }

        } else if (widthDp >= 700) {
            if (widthDp < 1100) {
                if (ansLen > 160) {
                    return 12;
                } else if (ansLen > 130) {
                    return 14;
                } else if (ansLen > 100) {
                    return 16;
                } else if (ansLen > 80) {
                    return 18;
                } else {
                    return 21;
                }
            } else {
                return 22;
            }
        } else {
            // In this 600 to 699 dp band, 120 characters give 15 with an image and 16 without.
            // Anything not caught above gives 17 over 60 characters and 20 otherwise.
            if (hasImage()) {
                if (ansLen > 160) {
                    return 13;
                } else if (ansLen > 130) {
                    return 14;
                } else if (ansLen > 110) {
                    return 15;
                } else if (ansLen > 80) {
                    return 16;
                }
            } else {
                if (ansLen > 160) {
                    return 14;
                } else if (ansLen > 130) {
                    return 15;
                } else if (ansLen > 110) {
                    return 16;
                }
            }
            if (ansLen > 60) {
                return 17;
            } else {
                return 20;
            }
        }
        return 20;
    }

    public Boolean isAnswer2Valid() {
        return answer2Valid;
    }

    /**
     * Smallest of the three answer sizes. Each is already scaled by fontScale, so it is not scaled
     * again below. A missing answer sizes at 100, so it only becomes the minimum when all three answers
     * are missing.
     */
    public int getMinTextSize() {
        int as1 = computeAnswerSize(1);
        int as2 = computeAnswerSize(2);
        int as3 = computeAnswerSize(3);
        int asMin = 0;
        try {
            asMin = Math.min(as1, as2);
        } catch (Exception e) {
        }
        try {
            asMin = Math.min(asMin, as3);
        } catch (Exception e) {
        }

        // res drops by 2 only when an ad is shown, widthDp is below 800 and the third answer's
        // computed size exceeds 130.
        int res = asMin;
        try {
            if (AdBase.adShown && (widthDp < 800 && as3 > 130)) {
                res -= 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public Boolean isAnswer3Valid() {
        return answer3Valid;
    }

    public int computeAnswerSize(int i) {
        int resVal = computeLayoutSize(i);
        // Scaling happens before the ad reduction. Size 14 at fontScale 1.1 gives round(15.4) =
        // 15, and an ad on a screen under 800 dp with an answer over 130 characters makes it 13. A
        // missing answer gives round(100 * fontScale).
        int res = Math.round(resVal * fontScale);
        try {
            if (AdBase.adShown && widthDp < 800 && answerLength(i) > 130) {
                res -= 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public String getCatalog() {
        return catalog;
    }

    public void toggleFlagged() {
        flagged = !flagged;
    }

    public Integer getCatalogNumber() {
        return catalogNumber;
    }

    public Boolean isChecked1() {
        return checked1;
    }

    public Boolean isChecked2() {
        return checked2;
    }

    public void setAnswer1(String text) {
        this.answer1 = text;
    }

    public Boolean isChecked3() {
        return checked3;
    }

    public void setAnswer2(String text) {
        this.answer2 = text;
    }

    public String getClassName() {
        return className;
    }

    public void setAnswer3(String text) {
        this.answer3 = text;

    }

    public String[] getTypes() {
        return types;
    }

    public void setShuffleSeed(int shuffleSeed) {
        this.shuffleSeed = shuffleSeed;
    }

    public String getComment() {
        return comment;
    }

    public void setEndVideo(boolean val) {
        this.isEndVideo = val;
    }

    public void setChecked1(Boolean val) {
        this.checked1 = val;
    }

    public void setChecked2(Boolean val) {
        this.checked2 = val;
    }

    public Integer getRowId() {
        return rowId;
    }

    public void setChecked3(Boolean val) {
        this.checked3 = val;
    }

    public String getImageExtension() {
        return imageExtension;
    }

    public void setClassName(String txt) {
        this.className = txt;
    }

    /**
     * The caller passes the counter; for a video question with c below 5 the _ende image is
     * returned instead of the stored _anfang path.
     */
    public String getImageSrc(int c) {
        Log.e("Question", "image src before: " + imageSrc);
        if ((imageSrc != null) && isVideo && (c < 5)) {
            Log.e("Question", "is video and videoCounter = " + c);
            return imageSrc.replace("_anfang", "_ende");
        }
        return imageSrc;
    }

    public void setComment(String s) {
        this.comment = s;
    }

    /**
     * The write order here must match the read order in Question(Parcel) field by field. testNumber
     * is written twice, and both positions must stay.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rowId);
        // imageExtension and videoKey are not written. A copy read back has their field default,
        // null.
        // pretext, widthDp and fontScale come last.
        dest.writeString(this.testNumber);
        dest.writeString(this.questionText);
        dest.writeString(this.testNumber);
        dest.writeString(this.tip);
        dest.writeString(this.typeList);
        dest.writeString(this.answer1);
        dest.writeString(this.answer2);
        dest.writeString(this.answer3);
        dest.writeString(this.imageSrc);
        // Booleans travel as bytes 1 or 0 and are read back by comparing with 1.
        dest.writeByte((byte) (this.isHtml ? 1 : 0));
        dest.writeByte((byte) (this.answer1Valid ? 1 : 0));
        dest.writeByte((byte) (this.answer2Valid ? 1 : 0));
        dest.writeByte((byte) (this.answer3Valid ? 1 : 0));
        dest.writeByte((byte) (this.isInput ? 1 : 0));
        dest.writeString(this.inputValue1);
        dest.writeString(this.inputValue2);
        dest.writeString(this.inputText1);
        dest.writeString(this.inputText2);
        dest.writeString(this.inputText3);
        dest.writeString(this.userAnswer1);
        dest.writeString(this.userAnswer2);
        dest.writeInt(this.inputType);
        dest.writeInt(this.points);
        dest.writeString(this.catalog);
        dest.writeByte((byte) (this.flagged ? 1 : 0));
        dest.writeByte((byte) (this.checked1 ? 1 : 0));
        dest.writeByte((byte) (this.checked2 ? 1 : 0));
        dest.writeByte((byte) (this.checked3 ? 1 : 0));
        dest.writeString(this.auxiliaryA);
        dest.writeString(this.auxiliaryB);
        dest.writeString(this.className);
        dest.writeByte((byte) (this.marked ? 1 : 0));
        dest.writeString(this.largeImageName);
        dest.writeString(this.comment);
        dest.writeString(this.answer1ImageName);
        dest.writeString(this.answer2ImageName);
        dest.writeString(this.answer3ImageName);
        dest.writeByte((byte) (this.hasAnswer1Image ? 1 : 0));
        dest.writeByte((byte) (this.hasAnswer2Image ? 1 : 0));
        dest.writeByte((byte) (this.hasAnswer3Image ? 1 : 0));
        dest.writeByte((byte) (this.hasQuestionImage ? 1 : 0));
        dest.writeString(this.questionImageName);
        dest.writeInt(this.catalogNumber);
        dest.writeInt(this.testId);
        dest.writeInt(this.qzgFlag);
        dest.writeInt(this.oldId);
        dest.writeInt(this.videoCounter);
        dest.writeByte((byte) (this.isLargeText ? 1 : 0));
        dest.writeInt(this.shuffleSeed);
        dest.writeByte((byte) (this.hasImage ? 1 : 0));
        dest.writeByte((byte) (this.isVideo ? 1 : 0));
        dest.writeByte((byte) (this.isEndVideo ? 1 : 0));
        // A null uri or video file is written as an empty string, which the reading constructor
        // maps back to null by checking the length.
        dest.writeString((imageUri != null) ? imageUri.toString() : "");
        dest.writeString((videoFile != null) ? videoFile : "");
        dest.writeString(this.pretext);
        dest.writeInt(this.widthDp);
        dest.writeFloat(this.fontScale);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild Question objects from a parcel through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };

    /**
     * Reads the fields in the exact order writeToParcel wrote them; the second testNumber read
     * overwrites the first.
     */
    private Question(Parcel in) {
        this.rowId = in.readInt();
        this.testNumber = in.readString();
        this.questionText = in.readString();
        this.testNumber = in.readString();
        this.tip = in.readString();
        this.typeList = in.readString();
        this.answer1 = in.readString();
        this.answer2 = in.readString();
        this.answer3 = in.readString();
        this.imageSrc = in.readString();
        this.isHtml = in.readByte() == 1;
        this.answer1Valid = in.readByte() == 1;
        this.answer2Valid = in.readByte() == 1;
        this.answer3Valid = in.readByte() == 1;
        this.isInput = in.readByte() == 1;
        this.inputValue1 = in.readString();
        this.inputValue2 = in.readString();
        this.inputText1 = in.readString();
        this.inputText2 = in.readString();
        this.inputText3 = in.readString();
        this.userAnswer1 = in.readString();
        this.userAnswer2 = in.readString();
        this.inputType = in.readInt();
        this.points = in.readInt();
        this.catalog = in.readString();
        this.flagged = in.readByte() == 1;
        this.checked1 = in.readByte() == 1;
        this.checked2 = in.readByte() == 1;
        this.checked3 = in.readByte() == 1;
        this.auxiliaryA = in.readString();
        this.auxiliaryB = in.readString();
        this.className = in.readString();
        this.marked = in.readByte() == 1;
        this.largeImageName = in.readString();
        this.comment = in.readString();
        this.answer1ImageName = in.readString();
        this.answer2ImageName = in.readString();
        this.answer3ImageName = in.readString();
        this.hasAnswer1Image = in.readByte() == 1;
        this.hasAnswer2Image = in.readByte() == 1;
        this.hasAnswer3Image = in.readByte() == 1;
        this.hasQuestionImage = in.readByte() == 1;
        this.questionImageName = in.readString();
        this.catalogNumber = in.readInt();
        this.testId = in.readInt();
        this.qzgFlag = in.readInt();
        this.oldId = in.readInt();
        // Consumes nothing from the parcel, so its position among the reads does not matter.
        // typeList was stored already stripped, so the split gives the same types as the cursor
        // constructor.
        this.types = typeList.split(",");
        this.videoCounter = in.readInt();
        this.isLargeText = in.readByte() == 1;
        this.shuffleSeed = in.readInt();

        this.hasImage = in.readByte() == 1;
        this.isVideo = in.readByte() == 1;
        this.isEndVideo = in.readByte() == 1;

        {
            // An empty string means no uri, and imageUri keeps its default null.
            String s = in.readString();
            if (s.length() > 0)
                imageUri = Uri.parse(s);
        }
        {
            String s = in.readString();
            if (s.length() > 0)
                videoFile = s;
        }
        this.pretext = in.readString();
        this.widthDp = in.readInt();
        this.fontScale = in.readFloat();
    }
}
