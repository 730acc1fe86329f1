package com.prilaren.cvc;

import android.content.Context;
import android.text.TextUtils;

import com.prilaren.cvc.ui.VCContact;
import com.prilaren.cvc.ui.VCPhoneNumber;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.cvc.vcutil.VCDynamicIni;
import com.prilaren.cvc.vcutil.VCStaticIni;
import com.prilaren.engine.CVCGrammarCmd;
import com.prilaren.engine.Digit;
import com.prilaren.engine.VCUtil;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Vocabulary Class
 */
final class Vocabulary {

    // result type of normalize
    public static final int RES_SINGLE_COMMAND = 1;
    public static final int RES_GRAMMAR_COMMAND = 2;
    public static final int RES_DIGIT = 4;

    /**
     * normalize() and normalizeDigit() both start from RES_NO_RESULT and keep it when nothing
     * usable is found.
     */
    public static final int RES_NO_RESULT = 5;
    public static final int RES_CALL_BUT_NO_CONTACT = 6;
    public static final int RES_PLAY_BUT_NO_MUSIC = 7;
    public static final int RES_FAIL = 8;

    // maximum number of N-best results
    public static final int NBEST_COUNT = 5;

    // grammar command groups
    private CVCGrammarCmd[] mPreCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_CALL", 1),
            new CVCGrammarCmd("IDS_CMD_LOOK_FOR", 2),
            new CVCGrammarCmd("IDS_CMD_EXECUTE", 3),
            new CVCGrammarCmd("IDS_CMD_PLAY", 4),
    };
    /**
     * Ids in this table are what normalize() checks and what removeMusicCmd deletes. Names are
     * keys into VCStaticCommand, expanded by parseCommands.
     */
    private CVCGrammarCmd[] mSingleCommandGroup = {
            // expect goodbye, help, digit dial, time, redial, callback and call history
            new CVCGrammarCmd("IDS_CMD_GOODBYE", 1),
            new CVCGrammarCmd("IDS_CMD_HELP", 4),
            new CVCGrammarCmd("IDS_CMD_DIGIT_DIAL", 2),
            new CVCGrammarCmd("IDS_CMD_TIME", 21),
            new CVCGrammarCmd("IDS_CMD_REDIAL", 22),
            new CVCGrammarCmd("IDS_CMD_CALLBACK", 23),
            new CVCGrammarCmd("IDS_CMD_CALL_HISTORY", 24),
            // play music
            new CVCGrammarCmd("IDS_CMD_PLAY_MUSIC", 12),
            new CVCGrammarCmd("IDS_CMD_MP3_PAUSE", 13),
            new CVCGrammarCmd("IDS_CMD_MP3_RESUME", 14),
            new CVCGrammarCmd("IDS_CMD_MP3_PREVIOUS", 15),
            new CVCGrammarCmd("IDS_CMD_MP3_NEXT", 16),
    };
    /**
     * Post ids 1 to 3 overlap pre ids 1 to 3, so only the result slot, not the id alone, tells
     * them apart.
     */
    private CVCGrammarCmd[] mPostCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_AT_HOME", 1),
            new CVCGrammarCmd("IDS_CMD_AT_MOBILE", 2),
            new CVCGrammarCmd("IDS_CMD_AT_BUSINESS", 3),
    };

    // base commands for place grammar
    private CVCGrammarCmd[] mPlaceCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_CANCEL", 6),
            new CVCGrammarCmd("IDS_CMD_GOODBYE", 1)
    };

    // home command
    private CVCGrammarCmd[] mHomeCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_HOME", SingleCommandID.CMD_HOME)
    };

    // work command
    private CVCGrammarCmd[] mWorkCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_BUSINESS", SingleCommandID.CMD_WORK)
    };

    // mobile command
    private CVCGrammarCmd[] mMobileCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_MOBILE", SingleCommandID.CMD_MOBILE)
    };

    // phone other command (ex. IDS_CMD_OTHER)
    private CVCGrammarCmd[] mPhoneOtherCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_OTHER", SingleCommandID.CMD_PHONE_OTHER)
    };

    // confirm command for entire grammar
    private CVCGrammarCmd[] mConfirmCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_CONFIRM", 5),
            new CVCGrammarCmd("IDS_CMD_CANCEL", 6),
            new CVCGrammarCmd("IDS_CMD_GOODBYE", 1)
    };

    // NBest command (ex. IDS_CMD_NBEST_1, IDS_CMD_NBEST_2, ... and
    // IDS_CMD_NBEST_5)
    private CVCGrammarCmd[] mNBestCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_NBEST_1", 25),
            new CVCGrammarCmd("IDS_CMD_NBEST_2", 26),
            new CVCGrammarCmd("IDS_CMD_NBEST_3", 27),
            new CVCGrammarCmd("IDS_CMD_NBEST_4", 28),
            new CVCGrammarCmd("IDS_CMD_NBEST_5", 29)
    };

    // confirm command for digit dial, with re-digit option
    private CVCGrammarCmd[] mDigitConfirmCommandGroup = {
            new CVCGrammarCmd("IDS_CMD_CONFIRM", 5),
            new CVCGrammarCmd("IDS_CMD_CANCEL", 6),
            new CVCGrammarCmd("IDS_CMD_RE_DIGIT", 3),
            new CVCGrammarCmd("IDS_CMD_GOODBYE", 1)
    };

    // static ini
    private VCStaticIni mStatic = null;
    // dynamic ini
    private VCDynamicIni mDynamic = null;

    // context object, to get ini
    private Context mContext = null;

    // NBest command counter
    private int mNBestCount = 0;

    // NBest digit result counter
    private int mDigitNBestCount = 0;

    // an array for recording nbest result
    private CommandResult[] mNBestResults = new CommandResult[NBEST_COUNT];

    // recognition result
    private CommandResult mRecogResult = new CommandResult();

    // normalized result type
    private int mNormalizeResult = RES_NO_RESULT;

    // digit result array
    private String[] mDigitResults = new String[NBEST_COUNT];

    /**
     * Constructor
     * 
     * @param context context object
     */
    public Vocabulary(Context context) {
        // initial parameters
        mContext = context;
        // Both ini objects are built once here and read by every recognizer builder and by
        // normalizeDigit.
        mStatic = new VCStaticIni(context);
        mDynamic = new VCDynamicIni(context);
    }

    /**
     * create confirm recognizer
     * 
     * @param lexicon recognizer handle
     * @return confirm recognizer
     */
    public int createConfirmRecognizer(int lexicon) {
        // parse grammar command
        CVCGrammarCmd[] confirm = parseCommands(mConfirmCommandGroup);
        int confirm_counts = confirm.length;

        // create confirm grammar
        Vsr.SetVsrUse16kModel(Utility.
                getCurrUse16kFlag());
        // The 16k flag is set right before every creation. createMainRecognizer takes the flag
        // from its caller, while the other builders read Utility.getCurrUse16kFlag().
        int recognizer = Vsr.CreateRecognizer(lexicon, confirm, confirm_counts,
                null, 0, null, 0, 0);
        setRecognizerParam(recognizer);
        return recognizer;
    }

    /**
     * create confirm recognizer
     * 
     * @param lexicon recognizer handle
     * @param nBestCount N_best count
     * @param contact contact array for N_best tag
     * @return confirm recognizer
     */
    public int createConfirmRecognizer(int lexicon, int nBestCount,
            VCContact[] contact) {
        // initial
        int recognizer = createConfirmRecognizer(lexicon);

        // get nbest command
        addNBestCommand(recognizer, nBestCount, contact);
        return recognizer;
    }

    /**
     * create digit confirm recognizer
     * 
     * @param lexicon recognizer handle
     * @return confirm recognizer
     */
    public int createDigitConfirmRecognizer(int lexicon) {
        // parse grammar command
        CVCGrammarCmd[] confirm = parseCommands(mDigitConfirmCommandGroup);
        int confirm_counts = confirm.length;

        // create confirm grammar
        Vsr.SetVsrUse16kModel(Utility.getCurrUse16kFlag());
        int recognizer = Vsr.CreateRecognizer(lexicon, confirm, confirm_counts,
                null, 0, null, 0, 0);
        setRecognizerParam(recognizer);
        return recognizer;
    }

    /**
     * create digit confirm recognizer
     * 
     * @param lexicon recognizer handle
     * @param nBestCount N_best count
     * @return confirm recognizer
     */
    public int createDigitConfirmRecognizer(int lexicon, int nBestCount) {
        int recognizer = createDigitConfirmRecognizer(lexicon);

        // get nbest command
        addNBestCommand(recognizer, nBestCount, null);
        return recognizer;
    }

    /**
     * create digit recognizer
     * 
     * @return digit recognizer
     */
    public int createDigitRecognizer() {
        int recognizer = 0;
        // get digit's id
        short[] digitID = new short[22];
        byte[] modelData = null;

        Digit.SetDigitUse16kModel(Utility.getCurrUse16kFlag());
        // Only the first supported id is used, although the array has room for 22. A count of zero
        // or less leaves the returned handle at 0.
        int count = Digit.GetSupportLang(digitID);
        if (count <= 0) {
            Log.e("Digit.GetSupportLang() fail !!");
        } else {
            Log.d("Digit ID : %d", digitID[0]);
            String modelFile = mDynamic.getString("DigitDial", "AdaptModelFile",
                    "");
            // An empty setting, the text "null" in any letter case, or the model switched off
            // (UseAdaptedModel not 1) means no adapted model.
            if (mDynamic.getInt("DigitDial", "UseAdaptedModel", 0) == 1
                    && !TextUtils.isEmpty(modelFile)
                    && modelFile.compareToIgnoreCase("null") != 0) {
                File model = new File(modelFile);
                if (model.exists()) {
                    DataInputStream ws = null;
                    try {
                        // the file holds the lengths of the 8k and 16k models, then both models
                        ws = new DataInputStream(new FileInputStream(model));
                        // readInt is big-endian. The file layout is: 8k length, 16k length, 8k
                        // model bytes, then 16k model bytes. With lengths 100 and 200, the 16k
                        // model starts at byte 108.
                        int len8k = ws.readInt();
                        int len16k = ws.readInt();

                        if (Utility.getCurrUse16kFlag()) {
                            modelData = new byte[len16k];
                            ws.skip(len8k);
                            ws.read(modelData);
                        } else {
                            modelData = new byte[len8k];
                            ws.read(modelData);
                        }

                    } catch (Exception ex) {
                        // Any read failure leaves modelData null, as does a missing file. The
                        // recognizer is then built without an adapted model.
                        modelData = null;
                        Log.e("createDigitRecognizer()", ex);
                    } finally {
                        if (ws != null) {
                            try {
                                ws.close();
                            } catch (Exception ex) {
                                Log.e("createDigitRecognizer()", ex);
                            }
                        }
                    }
                }
            } else {
                modelFile = null;
            }

            Log.d("Digit model file : %s", modelFile);

            recognizer = Digit.CreateRecognizer(digitID[0], null, modelData);
            Log.d("Digit Recognizer : 0x%X", recognizer);
            if (recognizer != 0) {
                // The engine expects a count byte followed by the lengths. Limits {7, 10} become
                // {2, 7, 10}, and no limit becomes a single zero byte.
                byte[] limits = getDigitLengthLimit();
                byte[] length;
                if (limits == null) {
                    length = new byte[1];
                } else {
                    length = new byte[limits.length + 1];
                    length[0] = (byte) limits.length;
                    for (int i = 0; i < limits.length; i++) {
                        length[i + 1] = limits[i];
                    }
                }

                // Asks for 5 candidates, which matches NBEST_COUNT, the number of results
                // normalizeDigit stores.
                int ret = Digit.SetNBestOption(recognizer,
                        (byte) 5, length);
                Log.d("Digit.SetNBestOption() return %d", ret);
            }
        }

        return recognizer;
    }

    /**
     * create main recognizer
     * 
     * @param lexicon recognizer handle
     * @param is16k use 16k model
     * @return main recognizer
     */
    public int createMainRecognizer(int lexicon, boolean is16k) {
        // parse command
        CVCGrammarCmd[] single_commands = parseCommands(mSingleCommandGroup);
        CVCGrammarCmd[] pre_commands = parseCommands(mPreCommandGroup);
        CVCGrammarCmd[] post_commands = parseCommands(mPostCommandGroup);

        // get counts
        int single_counts = single_commands.length;
        int pre_counts = pre_commands.length;
        int post_counts = post_commands.length;

        // create recognizer
        Vsr.SetVsrUse16kModel(is16k);
        int recognizer = Vsr.CreateRecognizer(lexicon, single_commands,
                single_counts, pre_commands, pre_counts, post_commands,
                post_counts, 0);

        setRecognizerParam(recognizer);
        return recognizer;
    }

    /**
     * create N-best recognizer
     * 
     * @param lexicon recognizer handle
     * @param nBestCount N-Best count
     * @return n-Best recognizer
     */
    public int createNBestRecognizer(int lexicon, int nBestCount) {
        int recognizer = 0;
        // A count above NBEST_COUNT yields 0. The engine takes the first nBestCount parsed
        // entries, which line up with NBEST_1 to n only while each of those strings yields exactly
        // one entry.
        if (nBestCount <= NBEST_COUNT) {
            // parse command
            CVCGrammarCmd[] commands = parseCommands(mNBestCommandGroup);
            Vsr.SetVsrUse16kModel(Utility.getCurrUse16kFlag());
            recognizer = Vsr.CreateRecognizer(lexicon, commands, nBestCount,
                    null, 0, null, 0, 0);
            setRecognizerParam(recognizer);
        }
        return recognizer;
    }

    /**
     * create place recognizer
     * 
     * @param lexicon recognizer handle
     * @param phoneTypes flags of phone types to add
     * @param contact contact whose custom phone types are added
     * @return place recognizer
     */
    public int createPlaceRecognizer(int lexicon, int phoneTypes, VCContact contact) {
        int recognizer;

        CVCGrammarCmd[] commands;
        int ret;
        // parse command
        CVCGrammarCmd[] place = parseCommands(mPlaceCommandGroup);

        // get counts
        int place_counts = place.length;

        // create place recognizer
        Vsr.SetVsrUse16kModel(Utility.getCurrUse16kFlag());
        recognizer = Vsr.CreateRecognizer(lexicon, place, place_counts, null,
                0, null, 0, 0);
        // If creation fails, 0 is returned, no commands are added and no parameters are set.
        if (recognizer != 0) {

            // phoneTypes bits are: 1 home (id 18), 2 business (id 20), 4 mobile (id 19), 8 other
            // (id 37), and 0x10 the contact's custom types.
            if ((phoneTypes & 1) != 0) {
                commands = parseCommands(mHomeCommandGroup);
                for (int i = 0; i < commands.length; i++) {
                    ret = Vsr.AddCommandEx(recognizer, commands[i].szCmdName,
                            false, commands[i].lCmdID, 8);
                    Log.d("Add Command : %s ret = %d", commands[i].szCmdName, ret);
                }
            }

            if ((phoneTypes & 2) != 0) {
                commands = parseCommands(mWorkCommandGroup);
                for (int i = 0; i < commands.length; i++) {
                    ret = Vsr.AddCommandEx(recognizer, commands[i].szCmdName,
                            false, commands[i].lCmdID, 8);
                    Log.d("Add Command : %s, ret = %d", commands[i].szCmdName, ret);
                }
            }

            if ((phoneTypes & 4) != 0) {
                commands = parseCommands(mMobileCommandGroup);
                for (int i = 0; i < commands.length; i++) {
                    ret = Vsr.AddCommandEx(recognizer, commands[i].szCmdName,
                            false, commands[i].lCmdID, 8);
                    Log.d("Add Command : %s ret = %d", commands[i].szCmdName, ret);
                }
            }

            if ((phoneTypes & 8) != 0) {
                commands = parseCommands(mPhoneOtherCommandGroup);
                for (int i = 0; i < commands.length; i++) {
                    ret = Vsr.AddCommandEx(recognizer, commands[i].szCmdName,
                            false, commands[i].lCmdID, 8);
                    Log.d("Add Command : %s ret = %d", commands[i].szCmdName, ret);
                }
            }

            if ((phoneTypes & 0x10) != 0) {
                // custom phone types get command ids 38 to 47
                int id;
                // contact must be non-null when bit 0x10 is set. Phones of type 16 take ids 38, 39
                // and so on in phone order, up to 47, so from the eleventh such phone onward none
                // are added. The spoken command is the phone's type text.
                id = 38;
                for (int i = 0; i < contact.getPhoneCount(); i++) {
                    VCPhoneNumber phone = contact.getPhone(i);
                    if (phone.getType() == 16) {
                        if (id <= 47) {
                            String command = phone.getTypeText();
                            ret = Vsr.AddCommandEx(recognizer, command, false,
                                    id++, 8);
                            Log.d("Add Command : %s ret = %d", command, ret);
                        }
                    }
                }
            }

            setRecognizerParam(recognizer);
        } else {
            recognizer = 0;
        }

        return recognizer;
    }

    /**
     * create place recognizer(NBest)
     * 
     * @param lexicon recognizer handle
     * @param phoneTypes flags of phone types to add
     * @param contact contact whose custom phone types are added
     * @param nBestCount NBest count
     * @param allContacts NBest contact array
     * @return place recognizer
     */
    public int createPlaceRecognizer(int lexicon, int phoneTypes,
            VCContact contact, int nBestCount, VCContact[] allContacts) {
        int recognizer;

        // initial
        recognizer = createPlaceRecognizer(lexicon, phoneTypes, contact);

        // add NBest command here
        addNBestCommand(recognizer, nBestCount, allContacts);

        return recognizer;
    }

    /**
     * remove music commands from recognizer
     * 
     * @param hRecog handle of recognizer
     */
    public void removeMusicCmd(int hRecog) {
        if (hRecog != 0) {
            // Ids 12 to 16 are the music entries of the single group, and 4 is IDS_CMD_PLAY in the
            // pre group. The last DelCommandByIDEx argument is 1 for single ids and 2 for pre ids.
            // Failures are only logged, and a 0 handle is ignored.
            int[] CMD_SING = {
                    12,
                    13,
                    14,
                    15,
                    16,
            };
            int[] CMD_PRE = {
                    4,
            };
            int iErr;
            for (int i = CMD_SING.length - 1; i >= 0; i--) {
                iErr = Vsr.DelCommandByIDEx(hRecog, CMD_SING[i],
                        1);
                if (iErr < 0) {
                    Log.w("Remove single command (%d) failed: %d", CMD_SING[i], iErr);
                }
            }
            for (int i = CMD_PRE.length - 1; i >= 0; i--) {
                iErr = Vsr.DelCommandByIDEx(hRecog, CMD_PRE[i],
                        2);
                if (iErr < 0) {
                    Log.w("Remove pre command (%d) failed: %d", CMD_PRE[i], iErr);
                }
            }
        }
    }

    /**
     * get central command
     * 
     * @return Central Command
     */
    public String getCentralCommand() {
        return mRecogResult.getCommand(CommandResult.INDEX_CENTRAL);
    }

    /**
     * get central command id
     * 
     * @return Central Command id
     */
    public int getCentralCommandID() {
        return mRecogResult.getCommandID(CommandResult.INDEX_CENTRAL);
    }

    /**
     * get digit string from N-best result
     * 
     * @param index index to be get
     * @return digit result
     */
    public String getDigit(int index) {
        // index must be below NBEST_COUNT. Slots past the last candidate count hold null.
        return mDigitResults[index];
    }

    /**
     * get digit length limitation
     * 
     * @return digit length limitation
     */
    public byte[] getDigitLengthLimit() {
        byte[] length = null;

        // decide length
        if (mDynamic.getInt("DigitDial", "NoConstraint", 0) != 1) {
            int total = 0;
            for (int i = 1; i <= 4; i++) {
                String key = "LegalDigitLength" + i;
                int digitLength = mDynamic.getInt("DigitDial", key, 0);
                if (digitLength > 0) {
                    total++;
                }
            }

            if (total != 0) {
                // initial array
                int index = 0;
                length = new byte[total];

                // load value
                for (int i = 1; i <= 4; i++) {
                    String key = "LegalDigitLength" + i;
                    int digitLength = mDynamic.getInt("DigitDial", key, 0);
                    if (digitLength > 0) {
                        length[index++] = (byte) digitLength;
                    }
                }
            }
        } else {
            length = null;
        }

        return length;
    }

    /**
     * get digit nbest count
     * 
     * @return digit nbest count
     */
    public int getDigitNBestsCount() {
        // Holds the engine's candidate count, which can exceed the NBEST_COUNT strings actually
        // kept.
        return mDigitNBestCount;
    }

    /**
     * get command message for hopper's call back method
     * 
     * @param commandID command id
     * @return commend message
     */
    public String getHopperPostCommandMessage(int commandID) {
        // compare
        for (CVCGrammarCmd cmd : mPostCommandGroup) {
            // Returns a key name such as "IDS_CMD_AT_HOME", not the spoken text. An unknown id
            // gives "".
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        return "";
    }

    /**
     * get command message for hopper's call back method
     * 
     * @param commandID command id
     * @return commend message
     */
    public String getHopperPreCommandMessage(int commandID) {
        // compare
        for (CVCGrammarCmd cmd : mPreCommandGroup) {
            // Returns a key name such as "IDS_CMD_CALL" for 1. An unknown id gives "".
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        return "";
    }

    /**
     * get command message for hopper's call back method
     * 
     * @param commandID command id
     * @return commend message
     */
    public String getHopperSingleMessage(int commandID) {
        // compare
        for (CVCGrammarCmd cmd : mSingleCommandGroup) {
            // Groups are searched in this order and the first match wins, which matters because
            // ids repeat across groups. For example, 1 is GOODBYE in both the single and
            // digit-confirm groups. The returned value is the key name held in these tables, such
            // as "IDS_CMD_HELP" for 4, not the localized text.
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        for (CVCGrammarCmd cmd : mNBestCommandGroup) {
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        for (CVCGrammarCmd cmd : mHomeCommandGroup) {
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        for (CVCGrammarCmd cmd : mMobileCommandGroup) {
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        for (CVCGrammarCmd cmd : mWorkCommandGroup) {
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        for (CVCGrammarCmd cmd : mPhoneOtherCommandGroup) {
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        for (CVCGrammarCmd cmd : mDigitConfirmCommandGroup) {
            if (cmd.lCmdID == commandID) {
                return cmd.szCmdName;
            }
        }
        // custom phone type commands
        if (commandID >= 38
                && commandID <= 47) {
            // Custom phone types have no fixed key, so the recognized central text from the last
            // normalize() is returned instead.
            return mRecogResult.getCommand(CommandResult.INDEX_CENTRAL);
        }

        return "";
    }

    /**
     * get NBest Command
     * 
     * @param index index to be get
     * @return NBest command
     */
    public String getNBestCommand(int index) {
        // Only indexes below getNBestCommandCount() come from the last normalize(). A null slot
        // gives null, and an index of NBEST_COUNT or more throws.
        return (mNBestResults[index] != null) ? mNBestResults[index]
                .getCommand(CommandResult.INDEX_CENTRAL) : null;
    }

    /**
     * get NBest Command count
     * 
     * @return NBest command count
     */
    public int getNBestCommandCount() {
        return mNBestCount;
    }

    /**
     * get NBest command id
     * 
     * @param index index to be get
     * @return NBest command id
     */
    public int getNBestCommandID(int index) {
        // An empty slot gives 0x7fffffff, the same "no command" id used elsewhere.
        return (mNBestResults[index] != null) ? mNBestResults[index]
                .getCommandID(CommandResult.INDEX_CENTRAL) : 0x7fffffff;
    }

    /**
     * get Post Command
     * 
     * @return Post Command
     */
    public String getPostCommand() {
        return mRecogResult.getCommand(CommandResult.INDEX_POST);
    }

    /**
     * get post command id
     * 
     * @return post command id
     */
    public int getPostCommandID() {
        return mRecogResult.getCommandID(CommandResult.INDEX_POST);
    }

    /**
     * get Pre Command
     * 
     * @return Pre Command
     */
    public String getPreCommand() {
        return mRecogResult.getCommand(CommandResult.INDEX_PRE);
    }

    /**
     * get pre command id
     * 
     * @return pre command id
     */
    public int getPreCommandID() {
        return mRecogResult.getCommandID(CommandResult.INDEX_PRE);
    }

    /**
     * get Central Command
     * 
     * @return Central Command
     */
    public String getSingleCommand() {
        return mRecogResult.getCommand(CommandResult.INDEX_CENTRAL);
    }

    /**
     * get single command id
     * 
     * @return single command id
     */
    public int getSingleCommandID() {
        return mRecogResult.getCommandID(CommandResult.INDEX_CENTRAL);
    }

    /**
     * normalize the result
     * 
     * @param recognizer recognizer handle
     * @return result type
     */
    public int normalize(int recognizer) {
        Log.i("into normalize()");

        int iErr;

        // initial
        int[] cmdLenBuf = new int[3];
        int[] cmdIDs = new int[3];
        char[] preCmdBuffer = new char[128];
        char[] centralCmdBuffer = new char[128];
        char[] postCmdBuffer = new char[128];
        int[] addedData = new int[NBEST_COUNT];

        // set default
        mNormalizeResult = RES_NO_RESULT;
        // Each length slot is primed with the buffer capacity, 128. The id 0x7fffffff marks a slot
        // with no command, the same value CommandResult starts with.
        for (int i = 0; i < cmdLenBuf.length; i++) {
            cmdLenBuf[i] = 128;
            cmdIDs[i] = 0x7fffffff;
        }
        for (int i = 0; i < addedData.length; i++) {
            addedData[i] = 0x7fffffff;
        }

        // get result
        int first_grammer_pre_cmd = 0x7fffffff;
        iErr = Vsr.GetResultEx(recognizer, preCmdBuffer, centralCmdBuffer,
                postCmdBuffer, cmdLenBuf, cmdIDs);
        Log.d("Vsr.GetResultEx() return %d", iErr);

        // check result
        if (iErr == 0) {
            if (cmdIDs[0] != 0x7fffffff || cmdIDs[1] != 0x7fffffff || cmdIDs[2] != 0x7fffffff) {
                // A single command is one where only the central slot is filled. Any pre or post
                // id sends the result down the grammar path.
                if (cmdIDs[0] == 0x7fffffff && cmdIDs[1] != 0x7fffffff && cmdIDs[2] == 0x7fffffff) {

                    // A central id outside SingleCommandID's set is dropped, and the call returns
                    // RES_NO_RESULT.
                    Log.i("Single command, cmd id = %d", cmdIDs[1]);

                    // single command
                    if (SingleCommandID.isInCommandSet(cmdIDs[1])) {
                        // Returned lengths are taken to count a trailing terminator, so one char
                        // is dropped: a length of 6 for "hello" gives "hello". A length of 0 gives
                        // an empty string.
                        mRecogResult.setCommand(
                                (cmdLenBuf[1] > 0) ? String.valueOf(
                                        centralCmdBuffer, 0, cmdLenBuf[1] - 1) : "",
                                CommandResult.INDEX_CENTRAL);
                        mRecogResult.setCommandID(cmdIDs[1],
                                CommandResult.INDEX_CENTRAL);
                        mNormalizeResult = RES_SINGLE_COMMAND;
                    }
                } else {
                    Log.i("Grammar command");

                    // grammar command
                    int NBestTotal = 0;
                    short[] score = new short[1];
                    int NBestIndex = 0;
                    do {
                        // initial
                        for (int j = 0; j < cmdLenBuf.length; j++) {
                            cmdLenBuf[j] = 128;
                            cmdIDs[j] = 0x7fffffff;
                        }
                        Arrays.fill(preCmdBuffer, '\0');
                        Arrays.fill(centralCmdBuffer, '\0');
                        Arrays.fill(postCmdBuffer, '\0');
                        score[0] = 0;

                        // get command
                        CommandResult result = new CommandResult();
                        iErr = Vsr.GetNBestPath(recognizer, NBestIndex,
                                score, preCmdBuffer, centralCmdBuffer,
                                postCmdBuffer, cmdLenBuf, cmdIDs);
                        Log.d("Vsr.GetNBestPath() return %d", iErr);

                        // A return of -14 ends the walk, and any other return is treated as a path
                        // and checked. The loop also stops once NBEST_COUNT distinct results have
                        // been kept.
                        if (iErr == -14) {
                            break;
                        } else {
                            result.setCommand(
                                    (cmdLenBuf[0] > 0) ? String.valueOf(
                                            preCmdBuffer, 0, cmdLenBuf[0] - 1) : "",
                                    CommandResult.INDEX_PRE);
                            result.setCommandID(cmdIDs[0],
                                    CommandResult.INDEX_PRE);
                            result.setCommand(
                                    (cmdLenBuf[1] > 0) ? String.valueOf(
                                            centralCmdBuffer, 0, cmdLenBuf[1] - 1)
                                            : "", CommandResult.INDEX_CENTRAL);
                            result.setCommandID(cmdIDs[1],
                                    CommandResult.INDEX_CENTRAL);
                            result.setCommand(
                                    (cmdLenBuf[2] > 0) ? String.valueOf(
                                            postCmdBuffer, 0, cmdLenBuf[2] - 1)
                                            : "", CommandResult.INDEX_POST);
                            result.setCommandID(cmdIDs[2],
                                    CommandResult.INDEX_POST);

                            // check validation: the central command id must lie
                            // in the range belonging to the pre-command
                            int preCommandID;
                            preCommandID = result
                                    .getCommandID(CommandResult.INDEX_PRE);

                            // record first pre-cmd for 'RES_CALL_BUT_NO_CONTACT' or
                            // 'RES_PLAY_BUT_NO_MUSIC'
                            if (NBestIndex == 0) {
                                first_grammer_pre_cmd = preCommandID;
                            }

                            boolean isValidate = false;
                            int tempID = result
                                    .getCommandID(CommandResult.INDEX_CENTRAL);
                            // Only a central id inside the range tied to its pre-command counts as
                            // valid. Pre ids 1 and 2 (call, look for) accept 0x10000000 up to
                            // 0x1FFFFFFE, because the upper bound is exclusive.
                            if (preCommandID >= 1
                                    && preCommandID <= 2) {
                                if (tempID >= 0x10000000
                                        && tempID < 0x1FFFFFFF) {
                                    isValidate = true;
                                }
                            }

                            // Pre id 3 (execute) accepts 0x20000000 up to 0x2FFFFFFE.
                            if (preCommandID == 3) {
                                if (tempID >= 0x20000000
                                        && tempID < 0x2FFFFFFF) {
                                    isValidate = true;
                                }
                            }

                            // Pre id 4 (play) accepts four ranges from 0x30000000 through
                            // 0x6FFFFFFE, each stopping one short of its top. Any other pre id,
                            // including the 0x7fffffff "no command" value, never validates.
                            if (preCommandID == 4) {
                                if ((tempID >= 0x30000000 && tempID < 0x3FFFFFFF) ||
                                        (tempID >= 0x40000000 && tempID < 0x4FFFFFFF) ||
                                        (tempID >= 0x50000000 && tempID < 0x5FFFFFFF) ||
                                        (tempID >= 0x60000000 && tempID < 0x6FFFFFFF)) {
                                    isValidate = true;
                                }
                            }

                            if (isValidate) {
                                // The first valid path fixes the pre-command, and later paths with
                                // a different pre id are skipped. So every kept N-best result
                                // shares one pre-command: a call path that follows a play path is
                                // dropped.
                                if (NBestTotal == 0) {
                                    mRecogResult
                                            .setCommand(
                                                    result.getCommand(CommandResult.INDEX_PRE),
                                                    CommandResult.INDEX_PRE);
                                    mRecogResult
                                            .setCommandID(
                                                    cmdIDs[0],
                                                    CommandResult.INDEX_PRE);
                                    mRecogResult
                                            .setCommand(
                                                    result.getCommand(CommandResult.INDEX_CENTRAL),
                                                    CommandResult.INDEX_CENTRAL);
                                    mRecogResult
                                            .setCommandID(
                                                    cmdIDs[1],
                                                    CommandResult.INDEX_CENTRAL);
                                    mRecogResult
                                            .setCommand(
                                                    result.getCommand(CommandResult.INDEX_POST),
                                                    CommandResult.INDEX_POST);
                                    mRecogResult
                                            .setCommandID(
                                                    cmdIDs[2],
                                                    CommandResult.INDEX_POST);
                                } else {
                                    // command must be equal to the first
                                    if (result.getCommandID(CommandResult.INDEX_PRE) != mRecogResult
                                            .getCommandID(CommandResult.INDEX_PRE)) {
                                        Log.d("Above is a valid "
                                                + "grammar command, but not what "
                                                + "we want !");
                                        NBestIndex++;
                                        continue;
                                    }
                                }

                                // check existed
                                boolean existInList = false;
                                // Duplicates are judged by central id alone, so a second path with
                                // the same central id but another post command is dropped.
                                // addedData starts filled with 0x7fffffff, and that value is never
                                // counted as a match.
                                for (int i = 0; i < addedData.length; i++) {
                                    int centralCommand = result
                                            .getCommandID(CommandResult.INDEX_CENTRAL);
                                    if (addedData[i] == centralCommand) {
                                        if (centralCommand != 0x7fffffff) {
                                            Log.d("Above is a valid "
                                                    + "grammar command, but the "
                                                    + "command exists in list "
                                                    + "already !");
                                            existInList = true;
                                            break;
                                        }
                                    }
                                }

                                // add new result
                                if (existInList == false) {
                                    // NBestTotal is always below NBEST_COUNT here because the loop
                                    // stops on reaching it, so the index fits both mNBestResults
                                    // and addedData.
                                    mNBestResults[NBestTotal] = result;
                                    addedData[NBestTotal] = result
                                            .getCommandID(CommandResult.INDEX_CENTRAL);
                                    NBestTotal++;
                                }
                                NBestIndex++;
                            } else {
                                Log.d("Above is not a valid grammar command");
                                NBestIndex++;
                            }
                        }
                    } while (NBestTotal < NBEST_COUNT);

                    // save N-Best count
                    mNBestCount = NBestTotal;
                    mNormalizeResult = RES_GRAMMAR_COMMAND;

                    // When no path is valid, a call or look-for intent on a device with zero
                    // contacts, or a play intent with zero music, gets its own result code. Every
                    // other case ends as RES_NO_RESULT.
                    if (mNBestCount == 0) {

                        int res = RES_NO_RESULT;
                        if (mNormalizeResult == RES_GRAMMAR_COMMAND) {
                            // check whether there is no contact or no music
                            if ((first_grammer_pre_cmd == 1 || first_grammer_pre_cmd == 2)) {
                                if (Utility.getNumOfContact(mContext) == 0) {
                                    res = RES_CALL_BUT_NO_CONTACT;
                                }
                            } else if (first_grammer_pre_cmd == 4) {
                                if (Utility.getNumOfMusic(mContext) == 0) {
                                    res = RES_PLAY_BUT_NO_MUSIC;
                                }
                            }
                        }

                        mNormalizeResult = res;
                    }
                }
            }
        }

        Log.i("leave normalize()");
        return mNormalizeResult;
    }

    /**
     * normalize the result
     * 
     * @param recognizer digit recognizer
     * @return result type
     */
    public int normalizeDigit(int recognizer) {
        int result = RES_NO_RESULT;
        short[] candidates = new short[128];
        int ret;

        // candidates receives up to 128 shorts. ret is the candidate count, and a negative value
        // means failure. A ret of zero leaves mDigitResults and mDigitNBestCount as they were.
        ret = Digit.StopRecognition(recognizer, candidates);

        if (ret < 0) {
            result = RES_FAIL;
            Log.e("Fail to get digit result. Return = %d", ret);
        } else if (ret >= 1) {
            int index = 0;
            StringBuffer digitBuffer = new StringBuffer();

            mDigitNBestCount = ret;
            // At most NBEST_COUNT strings are built even when ret is larger, while
            // mDigitNBestCount still holds ret. Slots past ret are set to null.
            for (int i = 0; i < NBEST_COUNT; i++) {
                if (i < mDigitNBestCount) {
                    digitBuffer.delete(0, digitBuffer.length());
                    // each result is a digit count followed by the digit ids
                    int digitCount = candidates[index++];
                    for (int j = 0; j < digitCount; j++) {
                        short id = candidates[index++];
                        Log.d("Digit Result ID : %d", id);
                        // Each candidate is a digit count followed by that many ids. For example,
                        // candidates {3, 1, 0, 100} gives "10+". Id 100 maps to '+', ids 0 to 9
                        // map to their ASCII digits ('0' is 48), and any other id maps to the
                        // static ini string IDS_EXTRA_DIGIT_<id>, which is empty when absent.
                        if (id == 100) {
                            digitBuffer.append('+');
                        } else if (id >= 0 && id <= 9) {
                            char ch = (char) (id + 48);
                            digitBuffer.append(ch);
                        } else {
                            digitBuffer
                                    .append(mStatic
                                            .getString(
                                                    "VCSetting",
                                                    String.format(
                                                            "IDS_EXTRA_DIGIT_%d",
                                                            id), ""));
                        }
                    }
                    mDigitResults[i] = digitBuffer.toString();
                } else {
                    mDigitResults[i] = null;
                }
            }

            result = RES_DIGIT;
        }

        return result;
    }

    /**
     * add nbest command to recognizer
     * 
     * @param recognizer recognizer handle
     * @param nBestCount NBest count
     * @param contact contact array
     */
    private void addNBestCommand(int recognizer, int nBestCount,
            VCContact[] contact) {
        // Nothing is added for a 0 handle or for a count above NBEST_COUNT. Indexing commands[i]
        // relies on each IDS_CMD_NBEST_n string parsing to exactly one entry.
        if (recognizer != 0 && nBestCount <= NBEST_COUNT) {
            CVCGrammarCmd[] commands = parseCommands(mNBestCommandGroup);

            // first add NBEST_N command
            for (int i = 0; i < nBestCount; i++) {
                Vsr.AddCommandEx(recognizer, commands[i].szCmdName, false,
                        commands[i].lCmdID, 1);
            }

            // add commands for nbest contact command
            if (contact != null) {
                // Each slot also answers to "<IDS_CMD_NBEST_EX_n> <contact name>" under the same
                // id, so either phrase for slot 2 yields 26. contact needs at least nBestCount
                // entries.
                for (int i = 0; i < nBestCount; i++) {
                    // load IDS_CMD_NBEST_EX_n
                    String preStr = loadString("IDS_CMD_NBEST_EX_" + (i + 1));

                    Vsr.AddCommandEx(recognizer, preStr + ' '
                            + contact[i].getName(), false, commands[i].lCmdID,
                            1);
                }
            }
        }
    }

    /**
     * load string by the key
     * 
     * @param strKey string key
     * @return string by the key
     */
    private String loadString(String strKey) {
        return mStatic.getString("VCStaticCommand",
                strKey, "");
    }

    /**
     * parse grammar command
     * 
     * @param commandGroups command groups
     * @return recognizer command
     */
    private CVCGrammarCmd[] parseCommands(CVCGrammarCmd[] commandGroups) {
        ArrayList<CVCGrammarCmd> command_list = new ArrayList<CVCGrammarCmd>();

        for (int i = 0; i < commandGroups.length; i++) {
            // Table names are keys into VCStaticCommand. An empty string drops that entry
            // entirely, so the result can be shorter than the input or empty.
            String key = loadString(commandGroups[i].szCmdName);

            if (key.length() != 0) {
                // alternatives are separated by '@'
                String sCommandArray[] = key.split("@");

                // Alternatives keep their order and share the group id: "call@dial" under id 1
                // gives two commands, both with id 1.
                for (int j = 0; j < sCommandArray.length; j++) {
                    command_list.add(new CVCGrammarCmd(sCommandArray[j],
                            commandGroups[i].lCmdID));
                }
            }
        }

        CVCGrammarCmd[] command_array = new CVCGrammarCmd[command_list.size()];
        return command_list.toArray(command_array);
    }

    /**
     * set recognizer parameter from ini
     * 
     * @param recognizer recognizer to be set parameter
     */
    private void setRecognizerParam(int recognizer) {
        if (recognizer != 0) {
        	int[] langID = new int[5];
            // set time out
            int timeout = mStatic.getInt("VCEngineSetting",
                    "Timeout", 10000);
            // The timeout is cast to short, so only values up to 32767 pass unchanged. The default
            // is 10000.
            int ret = Vsr.SetTimeout(recognizer, (short) timeout);
            Log.d("Vsr.SetTimeout(0x%X, %d) return %d", recognizer, timeout,
                    ret);
            
            // load and set speaker adaptation model
            ret = Vsr.GetAvailableLanguage(recognizer, langID, 5);
            Log.d("Vsr.GetAvailableLanguage() return %d", ret);	
            // There are up to five language ids, and a zero entry is an empty slot. Any id whose
            // UseAdaptedModel_<code> setting is 1 loads VCAdaptModel.<code>.bin from the app's
            // files directory. Code 0x1A gives the key "UseAdaptedModel_001A" and the file
            // "VCAdaptModel.001A.bin".
            for (int i = 0; i < langID.length; i++) {
            	if (langID[i]==0)
            		continue;
	            String SAmodelName;
	            int langCode = VCUtil.convertLangVSR2OS(langID[i]);
	            SAmodelName = String.format("UseAdaptedModel_%04X", langCode);
	            Log.d("Use model setting value = %s", SAmodelName);
	            if (mDynamic.getInt("SpeakerAdaptation",
	                    SAmodelName, 0) == 1) {
	                SAmodelName = String.format("VCAdaptModel.%04X.bin", langCode);
	
	                ret = Vsr.SetModel(recognizer,
	                			langID[i],
	                			mContext.getFileStreamPath(SAmodelName)
	                    				.getAbsolutePath());
	                
	                Log.d("Vsr.SetModel(0x%X, %d, %s) return %d",
	                			recognizer,
	                			langID[i],
	                			mContext.getFileStreamPath(SAmodelName)
	                				.getAbsolutePath(), ret);
	            }
            }
        } else {
            Log.e("Recognizer is null");
        }
    }

    /**
     * record the CommandID and Command string
     */
    private class CommandResult {
        /**
         * Slot flags start at 1. Any other flag reads back null or 0x7fffffff, and setters ignore
         * it.
         */
        public static final int INDEX_PRE = 1;
        public static final int INDEX_CENTRAL = 2;
        public static final int INDEX_POST = 3;

        private String mPreCommand;
        private String mCentralCommand;
        private String mPostCommand;

        /**
         * Ids start at 0x7fffffff, the "no command" value normalize() tests for, while strings
         * start null.
         */
        private int mPreCommandID = 0x7fffffff;
        private int mCentralCommandID = 0x7fffffff;
        private int mPostCommandID = 0x7fffffff;

        /**
         * Constructor
         */
        public CommandResult() {

        }

        /**
         * clear command result
         */
        public void clear() {
            mPreCommand = null;
            mCentralCommand = null;
            mPostCommand = null;

            mPreCommandID = 0x7fffffff;
            mCentralCommandID = 0x7fffffff;
            mPostCommandID = 0x7fffffff;
        }

        /**
         * get command string
         * 
         * @param flag 3 types of flag
         * @return command string
         */
        public String getCommand(int flag) {
            if (flag == INDEX_PRE) {
                return mPreCommand;
            } else if (flag == INDEX_CENTRAL) {
                return mCentralCommand;
            } else if (flag == INDEX_POST) {
                return mPostCommand;
            } else {
                return null;
            }
        }

        /**
         * get command ID
         * 
         * @param flag 3 types of flag
         * @return command ID
         */
        public int getCommandID(int flag) {
            if (flag == INDEX_PRE) {
                return mPreCommandID;
            } else if (flag == INDEX_CENTRAL) {
                return mCentralCommandID;
            } else if (flag == INDEX_POST) {
                return mPostCommandID;
            } else {
                // return illegal command id
                return 0x7fffffff;
            }
        }

        /**
         * set command string
         * 
         * @param command command string
         * @param flag 3 types of flag
         */
        public void setCommand(String command, int flag) {
            if (flag == INDEX_PRE) {
                mPreCommand = command;
            } else if (flag == INDEX_CENTRAL) {
                mCentralCommand = command;
            } else if (flag == INDEX_POST) {
                mPostCommand = command;
            }
        }

        /**
         * set command ID;
         * 
         * @param commandID command ID
         * @param flag 3 types of flag
         */
        public void setCommandID(int commandID, int flag) {
            if (flag == INDEX_PRE) {
                mPreCommandID = commandID;
            } else if (flag == INDEX_CENTRAL) {
                mCentralCommandID = commandID;
            } else if (flag == INDEX_POST) {
                mPostCommandID = commandID;
            }
        }

    }
}
