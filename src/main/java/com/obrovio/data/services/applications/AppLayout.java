/*
 * Describes a screen layout and what it targets, writes it through the Serializer, parses it back
 * from nodes and clones it. serialize writes the properties in a fixed order, with each nested
 * object written unnamed inside its own property. deserialize matches the same names, so a key
 * renamed in one method must be renamed in the other. Properties absent from the input leave their
 * fields at the values they already held.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;
import java.util.Iterator;

public class AppLayout extends Serializable implements Cloneable{
	Identifier mId;
	Language mLanguage;
	AMPlusVersion mAMPlusVersion;
	String mFechaHora;
	ArrayList<Platform> mPlatforms;
	/**
	 * Zero until set or read; deserialize keeps the current value when the node has no value.
	 */
	int mWidthRes = 0;
	int mHeightRes = 0;
	LayoutDefinition mLayoutDefinition;
	
	public AppLayout() {
		
	}
	
	public AppLayout(Identifier pId, Language pLanguage, 
			AMPlusVersion pAMPlusVersion, String pFechaHora, ArrayList<Platform> pPlatforms, 
			int pWidthRes, int pHeightRes, LayoutDefinition pLayouDefinition) {
		this.mId = pId;
		this.mLanguage = pLanguage;
		this.mAMPlusVersion = pAMPlusVersion;
		this.mFechaHora = pFechaHora;
		this.mPlatforms = pPlatforms;
		this.mWidthRes = pWidthRes;
		this.mHeightRes = pHeightRes;
		this.mLayoutDefinition = pLayouDefinition;
	}
	
	public Identifier getId() {
		return mId;
	}
	
	public void setId(Identifier pId) {
		this.mId = pId;
	}

	public Language getLanguage() {
		return mLanguage;
	}
	
	public void setLanguage(Language pLanguage) {
		this.mLanguage = pLanguage;
	}

	public AMPlusVersion getAMPlusVersion() {
		return mAMPlusVersion;
	}
	
	public void setAMPlusVersion(AMPlusVersion pAMPlusVersion) {
		this.mAMPlusVersion = pAMPlusVersion;
	}

	public String getFechaHora() {
		return mFechaHora;
	}
	
	public void setFechaHora(String pFechaHora) {
		this.mFechaHora = pFechaHora;
	}

	public ArrayList<Platform> getPlatforms() {
		return mPlatforms;
	}
	
	public void setPlatforms(ArrayList<Platform> pPlatforms) {
		this.mPlatforms = pPlatforms;
	}

	public int getWidthRes() {
		return mWidthRes;
	}
	
	public void setWidthRes(int pWidthRes) {
		this.mWidthRes = pWidthRes;
	}

	
	public int getHeightRes() {
		return mHeightRes;
	}
	
	public void setHeightRes(int pHeightRes) {
		this.mHeightRes = pHeightRes;
	}

	public LayoutDefinition getLayouDefinition() {
		return mLayoutDefinition;
	}
	
	public void setLayoutDefinition(LayoutDefinition pLayouDefinition) {
		this.mLayoutDefinition = pLayouDefinition;
	}
	
	@Override
	public void serialize(Serializer ser, boolean named) {
		ser.initData(named ? "AppLayout" : "");
		super.serialize(ser, named);
		
		// Each nested object is written as an empty property followed by its own fields unnamed; a
		// null object leaves just the empty property.
		ser.addProperty("Id",null);
		if(mId != null){
			mId.serialize(ser, false);
		}
		
		// The key is lowercase "language" here and in deserialize, and changing only one of them
		// drops the language on a round trip.
		ser.addProperty("language", null);
		if(mLanguage != null){
			mLanguage.serialize(ser, false);
		}
		
		ser.addProperty("AMPlusVersion", null);
		if(mAMPlusVersion != null){
			mAMPlusVersion.serialize(ser, false);
		}

		ser.addProperty("FechaHora",mFechaHora);
		
		ser.addProperty("Platforms", null);
		if(mPlatforms != null){
			for(Platform item : mPlatforms){
				// Unlike the other nested objects, each platform is written named, giving it its
				// own element under Platforms, which deserialize then walks child by child.
				item.serialize(ser, true);
			}
		}
		
		// Numbers are written as decimal text, so 1080 becomes "1080", and Integer.parseInt reads
		// them back.
		ser.addProperty("WidthRes", ""+mWidthRes);
		ser.addProperty("HeightRes", ""+mHeightRes);
		
		ser.addProperty("LayoutDefinition",null);
		if(mLayoutDefinition != null){
			mLayoutDefinition.serialize(ser, false);
		}
		
		ser.endData(named);
	}
	
	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list != null) {
			Iterator<SerializedNode> it = list.iterator();
			SerializedNode node = null;
			while (it.hasNext()) {
				node = it.next();
				if (node.name.equals("Id")) {
					mId = new Identifier();
					mId.deserialize(node.list);
				} else if (node.name.equals("language")) {
					mLanguage = new Language();
					mLanguage.deserialize(node.list);
				} else if (node.name.equals("AMPlusVersion")) {
					mAMPlusVersion = new AMPlusVersion();
					mAMPlusVersion.deserialize(node.list);
				} else if (node.name.equals("FechaHora")) {
					mFechaHora = node.value;
				} else if (node.name.equals("Platforms")) {
					// A Platforms node always resets the list, so an empty one gives an empty list
					// rather than null.
					mPlatforms = new ArrayList<Platform>();
					if(node.list != null && node.list.size() > 0){
						Iterator<SerializedNode> it2 = node.list.iterator();
						SerializedNode node2 = null;
						while (it2.hasNext()) {
							node2 = it2.next();
							Platform obj = new Platform();
							obj.deserialize(node2.list);
							mPlatforms.add(obj);
						}
					}
				}else if (node.name.equals("WidthRes")) {
					if(node.value != null){
						// A non-numeric value makes parseInt throw NumberFormatException out of
						// deserialize.
						mWidthRes = Integer.parseInt(node.value);
					}
				}else if (node.name.equals("HeightRes")) {
					if(node.value != null){
						mHeightRes = Integer.parseInt(node.value);
					}
				}else if (node.name.equals("LayoutDefinition")) {
					mLayoutDefinition = new LayoutDefinition();
					mLayoutDefinition.deserialize(node.list);
				}
			}
		}
	}
	
	@Override
	public AppLayout clone()
    {
        AppLayout clonObj = new AppLayout();

        try
        {
            // Object.clone copies every field, and then the id, language and version are replaced
            // with clones. The platforms list and the layout definition stay shared with the
            // original, so a change made through either object shows in both.
            clonObj = (AppLayout) super.clone();

            if (mId != null)
            {
                clonObj.setId(mId.clone());
            }

            if (mLanguage != null)
            {
                clonObj.setLanguage(mLanguage.clone());
            }

            if (mAMPlusVersion != null)
            {
                clonObj.setAMPlusVersion(mAMPlusVersion.clone());
            }

        }
        catch (CloneNotSupportedException ex)
        {
            ex.printStackTrace();
            // On failure the original instance is returned instead of a copy.
            return this;
        }

        return clonObj;
    }
}
