package com.quararex.recommend.model;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quararex.recommend.AppManager;

import java.util.ArrayList;

/**
 * A recommended app as the recommendation server lists it. Image and download URLs are absolute.
 */
public class AppInfo {
	public String appId;
	/** The recommendation id the server gives, sent back as "appreco" with a download. */
	public String appRecoId;
	public String pkgName;
	public int pkgVersionCode;
	public String versionName;
	public String name;
	public String author;
	public String description;
	public String iconUrl;
	public ArrayList<String> screenshotUrls = new ArrayList<String>();
	public int downloadCount;
	/** Size as the server words it, e.g. "40.0KB". */
	public String size;
	public String language;
	/** Release date as the server words it, e.g. "2012-05-01". */
	public String date;
	public String downloadUrl;
	/** Listed by the server since the apps were last stored. */
	public boolean isNew;
	/** 0 installed with a newer version offered, 1 not installed, 2 installed. */
	public int installStatus = 1;

	public void setInstallStatus(Context context, PackageManager pm) {
		installStatus = AppManager.getAppInstallStatus(context, pm, pkgName, pkgVersionCode);
	}
}
