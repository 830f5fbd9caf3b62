/*
 * Application configuration that round-trips through XML via the project's Serializer: a service
 * URL, synchronization settings, a language, a device-info frequency, default credentials,
 * tracking settings, static entity names, named URLs and two flags. loadData parses XML into a
 * list of nodes and hands it to deserialize, which fills fields by node name. saveData runs
 * serialize into a Serializer and writes the resulting XML to a file, so serialize and deserialize
 * must agree on every node name. Nested objects write and read their own parts of the tree, and
 * clone gives the copy its own Synchronization and Credentials.
 */
package com.obrovio.core.data.configuration;

import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Configuration implements ISerializable, Cloneable {
    String mURLServices;
    Synchronization mSynchronization;
    String mConfigLanguage;
    long mSendDeviceInfoFrequency;
    Credentials mDefaultCredentials;
    DevConfig mTrackingConfig;
    ArrayList<String> mStaticEntities;
    ArrayList<UrlConfig> mUrls;
    boolean mAskForVehicle;
    boolean mSmartDownload;

    public Configuration(){};

    public Configuration(String urlServices, Synchronization synchronization, String configLanguage, DevConfig trackingConfig, ArrayList<String> staticEntities, ArrayList<UrlConfig> urls, boolean askForVehicle) {
        mURLServices = urlServices;
        mSynchronization = synchronization;
        mConfigLanguage = configLanguage;
        mTrackingConfig = trackingConfig;
        mStaticEntities = staticEntities;
        mUrls = urls;
        mAskForVehicle = askForVehicle;
    }

    public Configuration(String urlServices, Synchronization synchronization, String configLanguage, Credentials defaultCredentials, DevConfig trackingConfig) {
        mURLServices = urlServices;
        mSynchronization = synchronization;
        mConfigLanguage = configLanguage;
        mDefaultCredentials = defaultCredentials;
        mTrackingConfig = trackingConfig;
    }


    public String getURLServices(){
        return mURLServices;
    }

    public void setURLServices(String url){
        mURLServices = url;
    }

    public Synchronization getSynchronization(){return mSynchronization;}

    public void setSynchronization(Synchronization synchronization){mSynchronization = synchronization;}

    public String getConfigLanguage(){return mConfigLanguage;}

    public void setConfigLanguage(String language){mConfigLanguage = language;}

    public long getSendDeviceInfoFrequency(){return mSendDeviceInfoFrequency;}

    public void setSendDeviceInfoFrequency(long frequency){mSendDeviceInfoFrequency = frequency;}

    public Credentials getDefaultCredentials(){
        return mDefaultCredentials;
    }

    public void setDefaultCredentials(Credentials defaultCredentials){mDefaultCredentials = defaultCredentials;}

    public DevConfig getTrackingConfig(){return mTrackingConfig;}

    public void setTrackingConfig(DevConfig trackingConfig){mTrackingConfig = trackingConfig;}

    public ArrayList<String> getStaticEntities(){return mStaticEntities;}

    public void setStaticEntities(ArrayList<String> staticEntities){mStaticEntities = staticEntities;}

    public ArrayList<UrlConfig> getUrls(){return mUrls;}

    public void setUrls(ArrayList<UrlConfig> urls){mUrls = urls;}

    public boolean isAskForVehicle(){return mAskForVehicle;}

    public void setAskForVehicle(boolean askForVehicle){mAskForVehicle = askForVehicle;}

    public boolean isSmartDownload(){return mSmartDownload;}

    public void setSmartDownload(boolean smartDownload) {mSmartDownload = smartDownload;}

    /**
     * Encodes the string as UTF-8 and reuses the stream overload; every Java platform must support
     * UTF-8, so the catch branch is not reached in practice.
     */
    public void loadData(String xml) {
        try {
            loadData(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields not named in the XML keep their current values, except the static entity list, which
     * deserialize replaces on every call.
     */
    public void loadData(InputStream is){
        Serializer s = new Serializer();
        s.fromXML(is);
        deserialize(s.getPropertyList());
    }

    /**
     * Serializes with open set to true so that the outermost block is named; I/O failures are
     * printed and not rethrown, so the caller gets no sign of them.
     */
    public void saveData(File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            Serializer s = new Serializer();
            serialize(s, true);
            bw.write(s.toXML());
            bw.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void serialize(Serializer s, boolean open){
        // open marks the outermost call: only then is the data block opened with the name
        // Configuration, and the same flag is passed on to endData; nested callers pass false and
        // get an unnamed block.
        String name = open ? "Configuration" : "";

        s.initData(name);
        s.addProperty("URLServices", mURLServices);
        s.addAttribute("KEY","VALOR");
        // Nested objects are written as a property with no value, followed by their own serialize
        // call with open set to false; deserialize reads them back from that node's child list,
        // and a null object leaves the property empty.
        s.addProperty("Synchronization",null);
        if(mSynchronization != null) mSynchronization.serialize(s, false);
        s.addProperty("ConfigLanguage", mConfigLanguage);
        s.addProperty("SendDeviceInfoFrequency", String.valueOf(mSendDeviceInfoFrequency));
        s.addProperty("DefaultCredentials",null);
        if(mDefaultCredentials != null) mDefaultCredentials.serialize(s, false);
        s.addProperty("TrackingConfig", null);
        if(mTrackingConfig != null) mTrackingConfig.serialize(s, false);
        // Each entity is written inside its own unnamed block holding a single StaticEntity
        // property, which deserialize reads back as one child value per entity.
        s.addProperty("StaticEntities", null);
        if(mStaticEntities != null){
            for(String entity : mStaticEntities){
                s.initData("");
                s.addProperty("StaticEntity", entity);
                s.endData(false);
            }
        }
        // The UrlConfig property is left out entirely when the list is null; otherwise one block
        // holds a Url property per entry, with the name and url carried as attributes rather than
        // values.
        if(mUrls != null){
            s.addProperty("UrlConfig", null);
            s.initData("");
            for(UrlConfig url : mUrls){
                s.addProperty("Url", null);
                s.addAttribute("name", url.getName());
                s.addAttribute("url", url.getUrl());
            }
            s.endData(false);
        }
        s.addProperty("AskForVehicle", String.valueOf(mAskForVehicle));
        s.addProperty("SmartDownload",String.valueOf(mSmartDownload));

        s.endData(open);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> propertyList) {

        // Rebuilt on every call, so the list is empty rather than null when the XML has no
        // entities; mUrls, by contrast, is created only when a url node with attributes appears.
        mStaticEntities = new ArrayList<>();
        if(propertyList != null && !propertyList.isEmpty()) {
            for(Serializer.SerializedNode sn : propertyList) {
                // Nodes without a name are skipped, and names that match none of the branches
                // below are ignored.
                if(sn == null || sn.name == null) continue;

                if(sn.name.equals("URLServices")){
                    mURLServices = sn.value;
                } else if(sn.name.equals("Synchronization")){
                    Synchronization sync = new Synchronization();
                    sync.deserialize(sn.list);
                    mSynchronization = sync;
                } else if(sn.name.equals("ConfigLanguage")) {
                    mConfigLanguage = sn.value;
                } else if(sn.name.equals("SendDeviceInfoFrequency")){
                    // Long.parseLong throws NumberFormatException on a missing or non-numeric
                    // value; nothing here catches it, so the load stops at that node while the
                    // fields set before it remain.
                    mSendDeviceInfoFrequency = Long.parseLong(sn.value);
                } else if(sn.name.equals("DefaultCredentials")){
                    mDefaultCredentials = new Credentials();
                    mDefaultCredentials.deserialize(sn.list);
                } else if(sn.name.equals("TrackingConfig")){
                    mTrackingConfig = new DevConfig();
                    mTrackingConfig.deserialize(sn.list);
                } else if(sn.name.equals("StaticEntities")){
                    if(sn.list != null && sn.list.size() > 0){
                        for(Serializer.SerializedNode staticEntity : sn.list) {
                            mStaticEntities.add(staticEntity.value);
                        }
                        mStaticEntities.trimToSize();
                    }
                } else if(sn.name.equals("UrlConfig")){
                    if(sn.list != null && sn.list.size() > 0){
                        for(Serializer.SerializedNode urlNode : sn.list) {
                            // Url nodes without attributes are skipped; for the rest, only the
                            // name and url keys are read and any other attribute is ignored.
                            if(urlNode.attrs != null && urlNode.attrs.size() > 0){
                                if(mUrls == null) mUrls = new ArrayList<>();
                                UrlConfig url = new UrlConfig();
                                for(SerializerAttribute attr : urlNode.attrs){
                                    if(attr.getKey().equals("name")) url.setName(attr.getValue());
                                    else if(attr.getKey().equals("url")) url.setUrl(attr.getValue());
                                }

                                mUrls.add(url);
                            }

                        }
                    }
                }else if(sn.name.equals("AskForVehicle")){
                    // Boolean.parseBoolean returns true only for "true" in any letter case, so a
                    // missing or misspelled value becomes false.
                    mAskForVehicle = Boolean.parseBoolean(sn.value);
                }else if(sn.name.equals("SmartDownload")){
                    mSmartDownload = Boolean.parseBoolean(sn.value);
                }
            }
        }
    }

    @Override
    public Configuration clone() {
        Configuration conf = new Configuration();
        try{
            // super.clone makes a shallow copy, so both lists and the tracking config stay shared
            // with the original, while Synchronization and Credentials are replaced with their own
            // clones below.
            conf = (Configuration) super.clone();
            if(mSynchronization != null)
                conf.setSynchronization(mSynchronization.clone());
            if(mDefaultCredentials != null)
                conf.setDefaultCredentials(mDefaultCredentials.clone());

        }catch (CloneNotSupportedException e){
            e.printStackTrace();
            // The class implements Cloneable, so Object.clone does not throw here; if it did, this
            // same instance would be returned instead of a copy.
            return this;
        }

        return conf;
    }
}
