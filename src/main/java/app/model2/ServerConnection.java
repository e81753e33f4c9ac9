/*
 * Holds one saved server or storage location: a protocol type, an identifier string, a display
 * name, a hidden flag and a string options map that is created on first use. Options are read
 * through getOption and getBooleanOption. getServerOsType parses the SMB server OS option, and
 * getIconRes uses that together with the protocol type and identifier to pick a drawable. Equality
 * treats all local-type connections as equal and otherwise compares identifiers. hashCode follows
 * the same split.
 */
package app.model2;

import com.alrinex.fileexplorer.R;

import app.util.MediaTypes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ServerConnection implements Serializable, Cloneable  {

	static public enum OsType {Unknown, Windows, Linux, Mac, Unix, Redfish}

	private String  uuid;
	private ProtocolType  protocolType;
	private String  name;
	private Map options;
	private boolean hidden;

	/**
	 * Case-insensitive: "1", "true" and "yes" in any case give true, so "Yes" becomes "YES" and
	 * matches. Any other text, such as "on", gives false, as does a value MediaTypes.isEmpty
	 * rejects.
	 */
	public boolean getBooleanOption(String key) {
		String s=getOption(key);
		if(MediaTypes.isEmpty(s)==false) {
			s=s.toUpperCase();
			if(s.equals("1")||s.equals("TRUE")||s.equals("YES")) return true;
		}
		return false;
	}

	public String getName() {
		return name;
    }

	public String getOption(String key) {
		return (String) getOptions().get(key);
	}

	/**
	 * super.clone gives a shallow copy that would share the options map, so a new HashMap is made
	 * for the copy. The copy also gets a fresh random identifier, so it is not equal to the source
	 * unless both are local-type. A name of "NAS" becomes "NAS Copy".
	 */
	@Override
	public Object clone() {
		ServerConnection dest=null;
		try {
			dest=(ServerConnection)super.clone();
			dest.setUuid(UUID.randomUUID().toString());
			dest.setName(name+" Copy");
			if(options!=null) dest.setOptions(new HashMap(options));
		} catch (CloneNotSupportedException e) {
		}
		return dest;
	}

	/**
	 * Creates an empty map on first access and returns the field itself, so writes through the
	 * returned map change this connection's options.
	 */
	@SuppressWarnings("unchecked")
	public Map getOptions() {
		if(options==null) {
			options=new HashMap();
		}
		return options;
    }

	public ProtocolType getProtocolType() {
	    return protocolType;
    }

    /**
     * Protocol types must match first. After that, any two local-type connections are equal
     * whatever their identifiers, while others are equal on matching identifiers and otherwise
     * only to themselves.
     */
    @Override
    public boolean equals(Object obj) {
    	if(obj==null) return false;
    	if (obj instanceof ServerConnection==false) return false;

    	ServerConnection dest=(ServerConnection)obj;
    	if(getProtocolType()!=dest.getProtocolType()) return false;
    	if(getProtocolType()==ProtocolType.ProtocolTypeLocal) {
    		return true;
    	}
    	if(getUuid().equals(dest.getUuid())) return true;
    	return super.equals(obj);
    }

    @Override
    public int hashCode() {
    	if(getProtocolType()==ProtocolType.ProtocolTypeLocal) return getProtocolType().hashCode();
    	return getUuid()==null ? 0 : getUuid().hashCode();
    }
    public String getUuid() {
        return uuid;
    }

    /**
     * Starts from the generic server drawable, and any protocol type not listed here keeps it. For
     * local storage the identifier picks the icon. For Samba-type connections the parsed OS picks
     * it, so an OS option of "Darwin 19" gives the Mac icon.
     */
    public int getIconRes() {
    	int resId=R.drawable.ic_server;
    	if(getProtocolType()==ProtocolType.ProtocolTypeFavorite) {
    		resId= R.drawable.ic_favorite;
    	} else if(getProtocolType()==ProtocolType.ProtocolTypeLocal) {
    		if(getUuid().equals("Local~InternalStorage")) {
    			resId= R.drawable.ic_internal_storage;
    		} else if(getUuid().equals("Local~CameraRoll")) {
    			resId= R.drawable.ic_camera_roll;
    		} else if(getUuid().equals("Local~Download")) {
    			resId= R.drawable.ic_download;
    		} else if(getUuid().equals("SDCard")) {
    			resId= R.drawable.ic_sdcard;
    		} else {
    			resId=R.drawable.ic_storage;
    		}
        } else if(getProtocolType()==ProtocolType.ProtocolTypeExternalStorage) {
            if (getUuid().equals("SDCard")) {
                resId = R.drawable.ic_sdcard;
            } else {
                resId = R.drawable.ic_storage;
            }
        } else if(getProtocolType()==ProtocolType.ProtocolTypeSamba) {
        	if(getServerOsType()==OsType.Windows) {
        		resId = R.drawable.ic_windows;
        	} else if(getServerOsType()==OsType.Mac) {
        		resId = R.drawable.ic_mac;
        	} else if(getServerOsType()==OsType.Linux ||
        			getServerOsType()==OsType.Unix ) {
        		resId = R.drawable.ic_linux;
        	} else if(getServerOsType()==OsType.Redfish) {
                resId = R.drawable.ic_redfish;
            } else {
        		resId = R.drawable.ic_samba;
        	}
        } else if(getProtocolType()==ProtocolType.ProtocolTypeGoogleDrive) {
        	resId = R.drawable.ic_google_drive;
        } else if(getProtocolType()==ProtocolType.ProtocolTypeDropbox) {
        	resId = R.drawable.ic_dropbox;
        } else if(getProtocolType()==ProtocolType.ProtocolTypeOneDrive) {
        	resId = R.drawable.ic_onedrive;
        } else if(getProtocolType()==ProtocolType.ProtocolTypeBox) {
        	resId = R.drawable.ic_box;
        } else if(getProtocolType()==ProtocolType.ProtocolTypeWebdav) {
        	resId = R.drawable.ic_webdav;
        } else if(getProtocolType()==ProtocolType.ProtocolTypeOwnCloud) {
        	resId = R.drawable.ic_owncloud;
        } else if(getProtocolType()==ProtocolType.ProtocolTypeFTP) {
        	resId = R.drawable.ic_ftp;
        } else if(getProtocolType()==ProtocolType.ProtocolTypeSFTP) {
        	resId = R.drawable.ic_sftp;
        }
    	return resId;
    }

	public boolean isHidden() {
        return hidden;
    }

	public OsType getServerOsType() {
		// Lower-cases with the English locale so the matches don't depend on the device locale.
		// The first substring found wins, so "Windows 10" gives Windows and a string containing
		// both "linux" and "unix" gives Linux.
		String osString=(String)getOptions().get("SMB_SERVER_OS_TYPE");
		if(osString!=null) {
			osString=osString.toLowerCase(Locale.ENGLISH);
			if(osString.contains("windows")) return OsType.Windows;
			if(osString.contains("darwin")) return OsType.Mac;
			if(osString.contains("linux")) return OsType.Linux;
			if(osString.contains("unix")) return OsType.Unix;
			if(osString.contains("redfish")) return OsType.Redfish;
			return OsType.Unknown;
		} else {
			return OsType.Unknown;
		}
	}

	public void setName(String name) {
	    this.name = name;
    }

    public void setHidden(boolean hidden) {
	    this.hidden = hidden;
    }

    public void putOption(String key, String value) {
		((Map<String, String>)getOptions()).put(key, value);
	}

    public void setOptions(Map options) {
	    this.options = options;
    }

	public void setProtocolType(ProtocolType protocolType) {
	    this.protocolType = protocolType;
    }

	public void setUuid(String uuid) {
	    this.uuid = uuid;
    }
}
