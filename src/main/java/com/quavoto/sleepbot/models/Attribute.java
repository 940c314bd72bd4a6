/*
 * Holds one attribute record, filled either from a JSON object, where each key that is missing
 * falls back on its own, or from a database cursor row read by column position. toJSONObject turns
 * it back into JSON, leaving out the id and the modified time. Named sub-properties sit in a
 * JSONArray of name/value objects: addAttribute and addAttributes append to it, and getAttributes
 * reads it back as a map. equals compares the JSON forms with value, timestamps, hide and deleted
 * removed, so records agree on name, user, type, defaults and properties.
 */
package com.quavoto.sleepbot.models;

import android.database.Cursor;

import com.quavoto.sleepbot.utils.AidsUtility;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool to store information retrieved from AIDS database
 */
public class Attribute implements Cloneable {
	
    /**
     * Id given when the source JSON has no "_id" integer.
     */
    public static final int ID_NOT_INSERTED = -1;
	
	private int id;
    private String name;
    private String user;
    private String defaults;
    /**
     * Kept as decimal text; getType parses it and setType formats it.
     */
    private String type;
    private String value;
    private long created;
    private long modified;
    /**
     * Flag stored as an int, where nonzero means hidden; setHidden writes 1 or 0.
     */
    private int hide;
    private int deleted;
    /**
     * Each element is meant to be an object with string "name" and "value" keys.
     */
    private JSONArray attributes;

    public Attribute(JSONObject json) {
        // Each key is read in its own try block, so a missing or mistyped key changes only that
        // field.
        try {
            id = json.getInt("_id");
        } catch (JSONException e) {
            id = ID_NOT_INSERTED;
        }
        try {
            // No fallback here, so name stays null when the key is absent.
            name = json.getString("name");
        } catch (JSONException e) {
        }
        try {
            user = json.getString("user");
        } catch (JSONException e) {
            user = "";
        }
        try {
            type = json.getString("type");
        } catch (JSONException e) {
            // A missing type becomes the TEXT type code written as text.
            type = String.valueOf(AidsUtility.AidsTypes.TEXT);
        }
        try {
            created = json.getLong("created");
        } catch (JSONException e) {
            created = 0;
        }
        try {
            modified = json.getLong("modified");
        } catch (JSONException e) {
            // A missing modified time becomes the current time, while a missing created time
            // becomes 0.
            modified = System.currentTimeMillis();
        }
        try {
            defaults = json.getString("defaults");
        } catch (JSONException e) {
        	defaults = "";
        }
        try {
            // value stays null when absent.
            value = json.getString("value");
        } catch (JSONException e) {
        }
          try {
            hide = json.getInt("hide");
        } catch (JSONException e) {
            hide = 0;
        }
        try {
            deleted = json.getInt("deleted");
        } catch (JSONException e) {
            deleted = 0;
        }
        try {
            // The key is read as text and parsed, and missing or unparsable text gives an empty
            // array.
            attributes = new JSONArray(json.getString("attributes"));
        } catch (JSONException e) {
        	attributes = new JSONArray();
        }
    }
    
    /**
     * Reads fixed columns: 0 id, 1 name, 2 user, 3 created, 4 modified, 5 deleted, 6 type, 7
     * attributes JSON, 8 defaults, 9 hide; the cursor must already sit on a row, and value is
     * never read.
     */
    public Attribute(Cursor cursor) {
    	if(cursor != null && cursor.getCount() != 0) {
    		id = cursor.getInt(0);
    		name = cursor.getString(1);
    	    user= cursor.getString(2);
            type = cursor.getString(6);
            defaults = cursor.getString(8);
            this.hide = cursor.getInt(9);
            this.deleted = cursor.getInt(5);
            this.created = cursor.getLong(3);
            this.modified = cursor.getLong(4);
            try {
                this.attributes = new JSONArray(cursor.getString(7));
            } catch (JSONException e) {
            	this.attributes = new JSONArray();
            }
    	}
    }

    /**
     * Returns null if any put throws; fields that are null (name or value, for example) are left
     * out, because org.json removes a key put with null.
     */
    public JSONObject toJSONObject() {
    	JSONObject json = new JSONObject();
    	try {
        	json.put("name", this.name);
        	json.put("user", this.user);
        	json.put("type", this.type);
        	json.put("defaults", this.defaults);
        	json.put("hide", this.hide);
        	json.put("deleted", this.deleted);
        	json.put("created", this.created);
        	json.put("attributes", this.attributes);
        	json.put("value", this.value);
    	} catch(JSONException e) {
    		json = null;
    	}
    	return json;
    }

    public int getId() {
        return id;
    }

    /**
     * Strings are shared since they are immutable; the property array is rebuilt from its JSON
     * text so that adding to the copy's list leaves this one unchanged.
     */
    @Override
	public Attribute clone() throws CloneNotSupportedException {
    	Attribute other = null;
    	try {
    		other = (Attribute) super.clone();
    		other.name = this.name;
    		other.user = this.user;
    		other.defaults = this.defaults;
    		other.type = this.type;
    		other.value = this.value;
    		
    		other.attributes = new JSONArray(this.attributes.toString());
    	} catch (CloneNotSupportedException e) {
    		throw e;
    	} catch (JSONException e) {

    	}
    	return other;
    }
    
    /**
     * Tell whether two Attribute are logic equal, which means all members, except primary key and
     * some unneeded ones, are equal
     * 
     */
	@Override
	public boolean equals(Object o) {
	     if (this == o)
	         return true;
	     if (!(o instanceof Attribute))
	         return false;
	     Attribute other = (Attribute)o;
	     // Both records are serialized and compared as text after the excluded keys are stripped.
	     JSONObject optThis = this.toJSONObject();
	     JSONObject optOther = other.toJSONObject();
	     try {
	    	 // Putting null removes the key in org.json, so these fields play no part in the
	    	 // comparison.
	    	 optThis.put("value", null);
	    	 optThis.put("modified", null);
	    	 optThis.put("created", null);
	    	 optThis.put("deleted", null);
	    	 optThis.put("hide", null);
	    	 optOther.put("value", null);
	    	 optOther.put("modified", null);
	    	 optOther.put("created", null);
	    	 optOther.put("deleted", null);
	    	 optOther.put("hide", null);
	    	 return optThis.toString().equals(optOther.toString());
	     } catch(JSONException e) {

	     }
	     return false;
   }

    /**
     * Entries are appended without replacing existing names; after adding "a"->"1" and then
     * "a"->"2", getAttributes returns a=2 because later entries overwrite earlier ones in the map.
     */
    public void addAttributes(HashMap<String, String> map) {
        Set<String> keySet = map.keySet();
        for(String key:keySet) {
            addAttribute(key, map.get(key));
        }
    }

	/**
	 * Add an Attribute property to current Attribute instance itself
	 * 
	 * @param name
	 *            property name
	 * @param value
	 *            property value
	 * @return successes return true, or return false
	 */
	public boolean addAttribute(String name, String value) {
		JSONObject json = new JSONObject();
		boolean success = false;
		try {
			json.put("name", name);
			json.put("value", value);
			// With a null value, the "value" key is dropped by put, so getAttributes later skips
			// this entry.
			this.attributes.put(json);
			success = true;
		} catch (JSONException e) {
		}
		return success;
	}

    /**
     * Entries lacking a string name or value are skipped rather than failing the whole read.
     */
    public HashMap<String, String> getAttributes() {
        int n = attributes.length();
        HashMap<String, String> r = new HashMap<String, String>();
        for(int i = 0; i < n; i++) {
            try {
                JSONObject json = attributes.getJSONObject(i);
                String name = json.getString("name");
                String value = json.getString("value");
                r.put(name, value);
            } catch (JSONException e) {
                continue;
            }
        }
        return r;
    }

    public String getName() {
        return name;
    }

    public String getUser() {
        return user;
    }

    public String getDefaults() {
        return defaults;
    }

    public int getType() {
        // Gives -1 when type is null or not integer text.
        int r = -1;
        try {
            r = Integer.parseInt(this.type);
        } catch (Exception e) {
        }
        return r;
    }

    public int getJavaType() {
        return AidsUtility.getJavaType(getType());
    }

    public String getValue() {
        return value;
    }

    public double getValueNum() {
    	// Gives 0 for null or non-numeric text; for example "2.5" gives 2.5.
    	double v = 0;
    	try {
    		v = Double.parseDouble(this.value);
    	} catch (Exception e) {
    		
    	}
    	return v;
    }

    public boolean getValueBool() {
        // True only for "true" in any letter case; null gives false.
        return Boolean.parseBoolean(this.value);
    }

    public boolean isHidden() {
        return hide != 0;
    }

    public void setHidden(boolean hidden) {
        this.hide = hidden ? 1 : 0;
    }

    public boolean isDeleted() {
        return deleted != 0;
    }

	public long getCreated() {
		return created;
	}
	
    public long getModified() {
        return modified;
    }

	public void setType(int type) {
		this.type = String.valueOf(type);
	}
	
	public void clearProperties() {
		this.attributes = new JSONArray();
		this.defaults = "";
	}
	
	public void cloneProperties(Attribute other) {
		try {
			// Copied through JSON text so the two records do not share one array; if parsing
			// fails, this record keeps its own array.
			this.attributes = new JSONArray(other.attributes.toString());
		} catch (JSONException e) { }
		this.defaults = String.valueOf(other.defaults);
	}

	public void setDefaults(String defaults) {
		this.defaults = defaults;
	}
}
