/*
 * Posts device details as request parameters to fixed update-server endpoints and turns each reply
 * into package information, a ServerConfig or a list of parameter names. Each query goes through
 * getServerResponseOrThrowError, which maps any failure of the HTTP call to OtaExceptionNetwork
 * and any status other than 200 to OtaExceptionServerError, so a query only parses replies with
 * status 200. Parsing failures in each query are rethrown as OtaExceptionServerResponseParseError.
 * The stored Context is used only to get the package info object that receives a parsed update
 * reply.
 */
package com.lenovo.row.ota.core.a.serverapi;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionNetwork;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionServerError;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionServerResponseParseError;
import com.lenovo.row.ota.core.a.network.HttpTool;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageManager;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfig;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfigManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerApi {
	private static final String UPDATE_SERVLET_URL_CONFIG = "https://ota.vendor.example/ota-server/firmware/config/query";
	private static final String UPDATE_SERVLET_URL_QUERY = "https://ota.vendor.example/ota-server/firmware/query/for-text-desc";
	private static final String UPDATE_SERVLET_URL = "https://fus.vendor.example/firmware/3.1/updateservlet";
	private Context mContext = null;

	ServerApi(Context context) {
		mContext = context;
	}

	private HttpTool.OtaHttpResponse getServerResponseOrThrowError(Properties params, String url)
			throws OtaExceptionNetwork, OtaExceptionServerError {

		HttpTool httpTool = new HttpTool();
		HttpTool.OtaHttpResponse resp = null;
		try {
			resp = httpTool.requestPostForm(url, params);
		} catch (Throwable e) {
			Mylog.w(e);
			throw new OtaExceptionNetwork(e);
		}

		// Any other status, such as 304 or 503, is rejected with its code attached to the
		// exception, so callers can tell a server answer apart from a network failure.
		if (resp.getHttpCode() != HttpURLConnection.HTTP_OK) {
			Mylog.w("Get Httpcode " + resp.getHttpCode());
			throw new OtaExceptionServerError("Get Httpcode " + resp.getHttpCode()).setHttpCode(resp.getHttpCode());
		}
		return resp;

	}

	public OtaPackageInfo doQueryNewVersion(DeviceInfo deviceInfo)
			throws OtaExceptionNetwork, OtaExceptionServerError, OtaExceptionServerResponseParseError {

		// Properties is a Hashtable and rejects null values with NullPointerException, so every
		// getter used here must return non-null; only the country code is guarded, and it is left
		// out when null or empty.
		Properties params = new Properties();
		params.put("action", "querynewfirmware");

		params.put("devicemodel", deviceInfo.getmOtaModel());
		params.put("deviceid", deviceInfo.getmDeviceId());
		params.put("curfirmwarever", deviceInfo.getmOtaVersion());
		params.put("locale", deviceInfo.getmLanguageCode());
		if (!TextUtils.isEmpty(deviceInfo.getCountryCode())) {
			params.put("nationcode", deviceInfo.getCountryCode());
		}
		params.put("pid", deviceInfo.getmLsfPid());
		params.put("ChecksumType", "sha256");

		HttpTool.OtaHttpResponse resp = getServerResponseOrThrowError(params, UPDATE_SERVLET_URL_QUERY);

		// parseXml fills the object that OtaPackageManager supplies for this context, and that
		// same object is returned.
		OtaPackageInfo otaPkgInfo = OtaPackageManager.getNewPackageInfo(mContext);

		try {
			otaPkgInfo.parseXml(resp.getData());
		} catch (Throwable e) {
			// Only the message is passed on here; the underlying cause is not attached.
			throw new OtaExceptionServerResponseParseError("Can not parse server response");
		}

		return otaPkgInfo;
	}

	public void doSendInstallReport(DeviceInfo deviceInfo, OtaPackageInfo otaPackageInfo)
			throws OtaExceptionNetwork, OtaExceptionServerError {

		Properties params = new Properties();
		params.put("action", "reportsubmit");
		params.put("deviceid", deviceInfo.getmDeviceId());
		params.put("errorcode", otaPackageInfo.getmInstallResultCode());
		params.put("errormsg", otaPackageInfo.getmInstallErrorMessage());
		params.put("curfirmwarever", deviceInfo.getmOtaVersion());
		params.put("updatefrom", otaPackageInfo.getmUpdateFromVersion());
		params.put("updateto", otaPackageInfo.getUpdateToVersion());
		params.put("stage", "update");
		params.put("devicemodel", deviceInfo.getmOtaModel());
		params.put("locale", deviceInfo.getmLanguageCode());

	}

	public ServerConfig doQueryServerConfiguration(DeviceInfo deviceInfo)
			throws OtaExceptionNetwork, OtaExceptionServerError, OtaExceptionServerResponseParseError {

		Properties params = new Properties();
		params.put("action", "queryconfig");
		params.put("devicemodel", deviceInfo.getmOtaModel());
		params.put("deviceid", deviceInfo.getmDeviceId());
		params.put("curfirmwarever", deviceInfo.getmOtaVersion());
		params.put("locale", deviceInfo.getmLanguageCode());
		if (!TextUtils.isEmpty(deviceInfo.getCountryCode())) {
			params.put("nationcode", deviceInfo.getCountryCode());
		}
		params.put("pid", deviceInfo.getmLsfPid());

		HttpTool.OtaHttpResponse resp = getServerResponseOrThrowError(params, UPDATE_SERVLET_URL_CONFIG);

		try {
			// The raw body is logged before parsing, so a malformed reply still shows up in the
			// log when the parse below fails.
			Mylog.d(resp.getData());
			return ServerConfigManager.fromJson(resp.getData());
		} catch (Throwable e) {
			Mylog.e(e);
			throw new OtaExceptionServerResponseParseError(e);
		}

	}

	/**
	 * Only the device model is sent. The reply must be a JSON object holding an
	 * "optionalparameter" array, e.g. {"optionalparameter":["a","b"]} gives [a, b]; a missing key,
	 * a wrong type or a non-JSON body is rethrown as OtaExceptionServerResponseParseError.
	 */
	private ArrayList<String> doQueryDynamicParam(DeviceInfo device)
			throws OtaExceptionNetwork, OtaExceptionServerError, OtaExceptionServerResponseParseError {

		ArrayList<String> dArgs = new ArrayList<String>();

		Properties params = new Properties();
		params.put("action", "queryoptionalparameter");
		params.put("devicemodel", device.getmOtaModel());

		HttpTool.OtaHttpResponse resp = getServerResponseOrThrowError(params, UPDATE_SERVLET_URL);

		try {
			JSONObject jObject = new JSONObject(resp.getData());
			JSONArray keyArrayJSON = jObject.getJSONArray("optionalparameter");
			for (int i = 0; i < keyArrayJSON.length(); i++) {
				dArgs.add(keyArrayJSON.getString(i));
			}
		} catch (Throwable e) {
			Mylog.e(e);
			throw new OtaExceptionServerResponseParseError(e);
		}

		return dArgs;

	}

}
