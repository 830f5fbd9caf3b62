/*
 * Holds one language's formatting settings (id, name, date-time mask and regex, decimal separator
 * and regex, code) and a list of key/value parameters, and converts them to and from a Serializer.
 * serialize writes each scalar as a named property, then writes one "param" property per parameter
 * with "value" and "key" attributes. deserialize matches nodes by the same names, so a property
 * renamed in one method must be renamed in the other. A field with no matching node keeps its
 * default or its previous value.
 */
package com.obrovio.core.data.configuration;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class LanguageConfig implements ISerializable {

     /*
        ==================
        Atributos
        ==================
     */
    long mId = -1;
    /**
     * mName and mParams start null; mParams stays null until setParams or a "param" node with
     * attributes is read.
     */
    String mName;
    String mDateTimeMask = "";
    String mDateTimeRegex = "";
    String mDecimalSeparator = ".";
    String mDecimalRegex = "";
    String mCode = "";
    ArrayList<LanguageParam> mParams;

    public LanguageConfig() {
    }

    public LanguageConfig(long idLanguage, String name, String dateTimeMask, String dateTimeRegex, String decSeparator, String decimalRegex, String code, ArrayList<LanguageParam> params) {
        mId = idLanguage;
        mName = name;
        mDateTimeMask = dateTimeMask;
        mDateTimeRegex = dateTimeRegex;
        mDecimalSeparator = decSeparator;
        mDecimalRegex = decimalRegex;
        mCode = code;
        mParams = params;
    }

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public String getDateTimeMask() {
        return mDateTimeMask;
    }

    public void setDateTimeMask(String mDateTimeMask) {
        this.mDateTimeMask = mDateTimeMask;
    }

    public String getDateTimeRegex() {
        return mDateTimeRegex;
    }

    public void setDateTimeRegex(String mDateTimeRegex) {
        this.mDateTimeRegex = mDateTimeRegex;
    }

    public ArrayList<LanguageParam> getParams() {
        return mParams;
    }

    public void setDecimalSeparator(String mDecSeparator) {
        this.mDecimalSeparator = mDecSeparator;
    }

    public String getDecimalSeparator() {
        return mDecimalSeparator;
    }

    public void setDecimalRegex(String mDecimalRegex) {
        this.mDecimalRegex = mDecimalRegex;
    }

    public String getDecimalRegex() {
        return mDecimalRegex;
    }

    public void setParams(ArrayList<LanguageParam> mParams) {
        this.mParams = mParams;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String mCode) {
        this.mCode = mCode;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRoot) {
        // A root object opens an element named "language", while a nested one passes an empty
        // name; endData gets the same flag so that the open and close calls match.
        serializer.initData(isRoot ? "language" : "");
        serializer.addProperty("id", String.valueOf(mId));
        serializer.addProperty("name", mName);
        serializer.addProperty("datetimeMask", mDateTimeMask);
        serializer.addProperty("datetimeRegex", mDateTimeRegex);
        serializer.addProperty("decimalSeparator", mDecimalSeparator);
        serializer.addProperty("decimalRegex", mDecimalRegex);
        serializer.addProperty("code", mCode);
        if (mParams != null) {
            for (LanguageParam param : mParams) {
                // The param property has a null value and is followed at once by its two
                // attributes; deserialize reads "key" and "value" in either order.
                serializer.addProperty("param", null);
                serializer.addAttribute("value", param.getValue());
                serializer.addAttribute("key", param.getKey());
            }
        }
        serializer.endData(isRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // A null node list leaves the object unchanged, and node names that match no branch are
        // ignored.
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (node.name.equals("id")) {
                    // Long.parseLong throws NumberFormatException on a null or non-numeric value,
                    // which is not caught here, so any fields read before "id" stay set.
                    mId = Long.parseLong(node.value);
                } else if (node.name.equals("name")) {
                    mName = node.value;
                } else if (node.name.equals("datetimeMask")) {
                    mDateTimeMask = node.value;
                } else if (node.name.equals("datetimeRegex")) {
                    mDateTimeRegex = node.value;
                } else if (node.name.equals("decimalSeparator")) {
                    mDecimalSeparator = node.value;
                } else if (node.name.equals("decimalRegex")) {
                    mDecimalRegex = node.value;
                } else if (node.name.equals("code")) {
                    mCode = node.value;
                } else if (node.name.equals("param")) {
                    // A param node without attributes is skipped; if only one of "key" or "value"
                    // is present, the other keeps the LanguageParam default.
                    if (node.attrs != null && node.attrs.size() > 0) {
                        if (mParams == null) {
                            // The list is only created when missing, so deserializing into an
                            // object that already has params appends to them, and duplicate keys
                            // are kept as separate entries.
                            mParams = new ArrayList<>();
                        }
                        LanguageParam param = new LanguageParam();
                        for (SerializerAttribute atr : node.attrs) {
                            if (atr.getKey().equals("key")) {
                                param.setKey(atr.getValue());
                            } else if (atr.getKey().equals("value")) {
                                param.setValue(atr.getValue());
                            }
                        }
                        mParams.add(param);
                    }
                }
            }
        }
    }
}
