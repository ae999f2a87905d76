/*
 * Connects web-page calls to a face-recognition flow. It identifies the device, exchanges signed
 * HTTP posts with a face server, and runs the face SDK's live-detection screen. Each entry point
 * (getUser, getModel, aliveCheck, checkAlive) stores the caller's callback id and sets finalFlag.
 * The shared reply handlers and onFinish read finalFlag to decide which callback to answer.
 * aliveCheck runs as a chain: query the person, load the model photo, optionally show an
 * introduction screen, delete the stored template, upload the new photo, start recognition, then
 * verify the captured frame. Every result goes back to the page as a JSON string.
 */
package com.pelronor.hybird.module.ybzhy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.aeye.android.uitls.BitmapUtils;
import com.aeye.face.AEFaceInterface;
import com.aeye.face.AEFacePack;
import com.aeye.sdk.AEFaceTools;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.entity.CallbackInfo;
import com.pelronor.hybird.md.engine.util.MDModlueUtil;
import com.pelronor.hybird.md.engine.webview.MDWebview;
import com.pelronor.hybird.module.ybzhy.data.SettingData;
import com.pelronor.hybird.module.ybzhy.http.HttpConnectionUtils;
import com.pelronor.hybird.module.ybzhy.http.HttpHandler;
import com.pelronor.hybird.module.ybzhy.ui.DemoApplication;
import com.pelronor.hybird.module.ybzhy.ui.IntroduceActivity;
import com.pelronor.hybird.module.ybzhy.utils.SHA1Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDYBZHY extends MDModule implements AEFaceInterface {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	final static int REQUEST_CAPTURE = 0;
	final static int REQUEST_SELECT = 1;
	final static int REQUEST_POPUP = 2;
	final static int REQUEST_INTRODUCE = 3;
	final static int GET_PERSONNEL_FACE = 4;

	private Intent recogIntent = null;
	private boolean needModel = false;
	private DemoApplication dApplication = new DemoApplication();
	/**
	 * Alive-check result state, sent to aliveCheckCallback as status and msgAlive. msgAlive ends
	 * as 0 for a match, 1 for no match or no model, -1 for a failed detection or server error, and
	 * -2 for a connection error.
	 */
	private boolean msgRecog = false;
	private int msgAlive;
	private String msgAvg;
	private String msgMax;
	private String msgMin;
	private String msgThreshold;
	/**
	 * Base64 frame taken from the SDK snap data by displayImage and sent to the server by
	 * startVerify.
	 */
	private String strImage;
	private String getUserCallback;
	private String getModelCallback;
	private String makeModelCallback;
	private String aliveCheckCallback;
	String getPersonnelFaceCallback;

	/**
	 * finalFlag holds one of these values to mark which page request is waiting for an answer, and
	 * -1 means none. connectError switches on the literal values 0 to 3, so these numbers and
	 * those cases must stay in step.
	 */
	private int getUserFlag = 0;
	private int getModelFlag = 1;
	private int makeModelFlag = 2;
	private int aliveCheckFlag = 3;
	private int checkAliveFlag = 4;
	private int finalFlag = -1;
	private TelephonyManager mTelMgr;
	private String deviceId;
	private int mCapMode;
    private Uri mCapImage;
    private String modelStr;
    /**
     * Last captured frame, returned as acqPhoto in every alive-check result; it stays empty until
     * displayImage parses a snapshot.
     */
    private String acqPhoto = "";
    private Bitmap aliveCheckBitmap;
    /**
     * Set once aliveCheck has decoded a model photo. Delete and template-added replies continue
     * the upload and recognition chain only while it is true, and nothing in this class clears it.
     */
    private boolean aliveCheckStarted = false;
    private int MY_PERMISSIONS_REQUEST=1;
    private boolean isCheck=true;
    /**
     * True when the model photo came from a file path, so it is cut to 240x240 before upload;
     * false when it arrived inline as base64 and is uploaded as is.
     */
    private boolean compressModelPhoto = true;

	public MDYBZHY(Context context, MDWebview webView) {
		super(context, webView);
	}

	public void Init() {
		mTelMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id is the identifyCard value sent by startQueryPerson and startCreatePerson,
		// so the server-side person is bound to this device.
		deviceId = mTelMgr.getDeviceId();
		if (dApplication == null) {
			dApplication = new DemoApplication();
		}
		dApplication.setDeviceId(deviceId);
		AEFacePack.getInstance().AEYE_Init(mContext);
		SettingData.getInstance().updateData(mContext);
		try {
			// finalFlag is not changed here, so the reply only updates the saved personId or
			// creates a person, and no page callback is sent.
			startQueryPerson(deviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	* 获取用户
	* @param params
	*            String
	* @param callback
	*            String
	*/
	public void getUser(String params, final String callback) {
		// The flag is set before the request so the handler's reply goes to getUserCallback; when
		// no person exists, the answer waits for the create-person reply.
		finalFlag = getUserFlag;
		getUserCallback = callback;
		mTelMgr = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = mTelMgr.getDeviceId();
		if (dApplication == null) {
			dApplication = new DemoApplication();
		}
		dApplication.setDeviceId(deviceId);
		AEFacePack.getInstance().AEYE_Init(mContext);
		SettingData.getInstance().updateData(mContext);
		try {
			startQueryPerson(deviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	* 获取模板
	* @param params
	*            String
	* @param callback
	*            String
	*/
	public void getModel(String params, final String callback) {
		// Sends the personId saved in SettingData by an earlier query or create, so getUser or
		// Init should have run first.
		getModelCallback = callback;
		finalFlag = getModelFlag;
		try {
			startGetModel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Decodes base64 into a Bitmap; returns null when the text is not valid base64 or the bytes
	 * are not a readable image, since the exception is caught.
	 */
	public Bitmap stringtoBitmap(String string) {
		Bitmap bitmap = null;
		try {
			byte[] bitmapArray = Base64.decode(string, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0,
					bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/*
	* 活体检测
	* @param params
	*            String
	* @param callback
	*            String
	*/
	public void aliveCheck(String params, final String callback) {
		// With empty params the call is only logged, and the callback is never invoked.
		if(TextUtils.isEmpty(params)){
			MDModlueUtil.log("参数能为空！");
		}else{
			
			mTelMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = mTelMgr.getDeviceId();
			if (dApplication == null) {
				dApplication = new DemoApplication();
			}
			dApplication.setDeviceId(deviceId);
			AEFacePack.getInstance().AEYE_Init(mContext);
			SettingData.getInstance().updateData(mContext);
			try {
				// This person query runs alongside the rest of the method; its reply only updates
				// personId or creates a person.
				startQueryPerson(deviceId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				JSONObject jsonObject=new JSONObject(params);
				// modelPhoto is required; if it is missing, getString throws and the catch below
				// sends status false, code -1.
				String modelPhoto=jsonObject.getString("modelPhoto");
				// optInt returns 0 for a missing key, which fails the 1 to 10 check, so the stored
				// setting is kept; a value of 15 is also ignored.
				int singleAliveMotionTime = jsonObject.optInt(
						"singleAliveMotionTime");
				if (singleAliveMotionTime >= 1&&singleAliveMotionTime <= 10) {
					SettingData.getInstance().setSingleAliveMotionTime(singleAliveMotionTime);
				}
				
				int cameraId = jsonObject.optInt("cameraId");
				// A missing cameraId also reads as 0 and passes this check, so omitting it selects
				// camera 0.
				if (cameraId ==1 || cameraId == 0) {
					SettingData.getInstance().setCameraId(cameraId);
				}
				
				int aliveMotionNum=jsonObject.optInt("aliveMotionNum");
				if (aliveMotionNum >= 1 && aliveMotionNum<=6) {
					SettingData.getInstance().setAliveMotionNum(aliveMotionNum);
				}
				
				// The introduction screen is shown unless the caller passes Introduce false.
				boolean introduce =jsonObject.optBoolean("Introduce", true);
				SettingData.getInstance().setIntroduce(introduce);
				
				// Saved and then reloaded so that startRecog, which calls updateData again, sees
				// the values just set.
				SettingData.getInstance().saveData(mContext);
				SettingData.getInstance().updateData(mContext);
				// Clears results from any earlier run so a new callback cannot report stale
				// values.
				msgAlive = -1;
				msgRecog = false;
				msgThreshold = null;
				msgMax = null;
				msgMin = null;
				msgAvg = null;
				aliveCheckCallback = callback;
				finalFlag = aliveCheckFlag;
				
				InputStream is = null;
				compressModelPhoto = true;
				if (modelPhoto.startsWith("fs://")) {
					String path = MDModlueUtil.getRealFsPath(modelPhoto,mContext);
					is = MDModlueUtil.getPathStream(path, mContext);
					aliveCheckBitmap = BitmapFactory.decodeStream(is);
				} else if (modelPhoto.startsWith("wgt://")) {
					String path = MDModlueUtil.getRealWgtPath(modelPhoto);
					is = MDModlueUtil.getPathStream(path, mContext);
					aliveCheckBitmap = BitmapFactory.decodeStream(is);
				} else if (modelPhoto.startsWith("/storage")) {
						// The canonical path resolves segments such as "..". A path like
						// /storage/../data/x resolves outside /storage/ and leaves the bitmap
						// null, which ends in the error callback.
						String path = new File(modelPhoto).getCanonicalPath();
						if (path.startsWith("/storage/")) {
							is = MDModlueUtil.getPathStream(path, mContext);
							aliveCheckBitmap = BitmapFactory.decodeStream(is);
						} else {
							aliveCheckBitmap = null;
						}
				}else {
					compressModelPhoto = false;
					aliveCheckBitmap = BitmapUtils.convertStringToBitmap(modelPhoto);
				}
				if (is != null) {
					is.close();
				}
				// An unreadable image becomes an IOException, so the catch below answers status
				// false, code -1.
				if (aliveCheckBitmap == null) {
					throw new IOException("图片无法读取：" + modelPhoto);
				}
				aliveCheckStarted = true;
				
				// With the introduction on, the chain continues in onActivityResult under
				// REQUEST_INTRODUCE once that screen returns RESULT_OK.
				if(SettingData.getInstance().isIntroduce()){
					Intent intent = new Intent(mContext, IntroduceActivity.class);
					startActivityForResult(intent, REQUEST_INTRODUCE);
				}
				else
				{
					// Image encoding and file writing run off the calling thread. startDelModel
					// then clears the person's old templates, and its reply triggers the upload of
					// modelStr.
					new Thread(new Runnable() {
						@Override
						public void run() {
							String fileName = "capture.jpg";
							saveImageToGallery(mContext, fileName, aliveCheckBitmap);
							//压缩
							if(compressModelPhoto)
							{
								Bitmap compressBitmap =AEFaceTools.getInstance().AEYE_CutPic(aliveCheckBitmap, 240, 240);
								modelStr= BitmapUtils.convertIconToString(compressBitmap);
							}
							else
							{
								modelStr= BitmapUtils.convertIconToString(aliveCheckBitmap);
							}
							dApplication.setModel(modelStr);
							try {
								startDelModel();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				
				
			} catch (Exception e) {
				// Any failure in parsing, reading or decoding is reported to the caller
				// synchronously with status false, code -1.
				JSONObject errobj = new JSONObject();
				try {
					errobj.put("status", false);
					errobj.put("code", -1);
				} catch (JSONException e1) {
				}
				handleCallback(callback, errobj.toString(), null);
			}
		}
	}
	
	/*
	 * 活体检测
	 * @param params
	 *            String
	 * @param callback
	 *            String
	 */
	public void checkAlive(String params, final String callback) {
		if(TextUtils.isEmpty(params)){
			MDModlueUtil.log("参数能为空！");
		}else{
			// checkAlive answers through getPersonnelFaceCallback from onFinish, using a numeric
			// status and the snapshot as photo.
			getPersonnelFaceCallback = callback;
			mTelMgr = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = mTelMgr.getDeviceId();
			if (dApplication == null) {
				dApplication = new DemoApplication();
			}
			dApplication.setDeviceId(deviceId);
			AEFacePack.getInstance().AEYE_Init(mContext);
			SettingData.getInstance().updateData(mContext);
			try {
				//参数解析
				JSONObject jsonObject=new JSONObject(params);
				// The keys are capitalised here, unlike aliveCheck, so callers must send
				// SingleAliveMotionTime and CameraId.
				int singleAliveMotionTime = jsonObject.optInt(
						"SingleAliveMotionTime");
				if (singleAliveMotionTime >= 1&&singleAliveMotionTime <= 10) {
					SettingData.getInstance().setSingleAliveMotionTime(singleAliveMotionTime);
				}
				
				int cameraId = jsonObject.optInt("CameraId");
				if (cameraId ==1 || cameraId == 0) {
					SettingData.getInstance().setCameraId(cameraId);
				}
				// Fixed at two motions with no introduction, so recognition starts right away with
				// no server template or verification step.
				SettingData.getInstance().setAliveMotionNum(2);
				SettingData.getInstance().setIntroduce(false);
				SettingData.getInstance().saveData(mContext);
				SettingData.getInstance().updateData(mContext);
				msgAlive = -1;
				msgRecog = false;
				msgThreshold = null;
				msgMax = null;
				msgMin = null;
				msgAvg = null;
				aliveCheckCallback = callback;
				finalFlag = checkAliveFlag;
				
				startRecog(false);
			} catch (Exception e) {
				// The error object has the same shape as the onFinish result: status 0, empty
				// photo, code -1.
				JSONObject errobj = new JSONObject();
				try {
					errobj.put("status", 0);
					errobj.put("photo", "");
					errobj.put("code", -1);
				} catch (JSONException e1) {
				}
				handleCallback(callback, errobj.toString(), null);
			}
			
		}
	}

	private void retakeModel(boolean isUpdate) {
		if (isUpdate) {
			try {
				startDelModel();
				takePhoto();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * apiSign is computed over the parameters already in the list and then added last. The reply
	 * comes back in handler as API_DELETE, and both success and failure continue to
	 * startModelSimple during an alive check.
	 */
	public void startDelModel() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", "API_KEY_PLACEHOLDER"));
		params.add(new BasicNameValuePair("personId", SettingData.getInstance().getPersonId() + ""));
		params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
		new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/person/empty", params, SettingData.API_DELETE);
	}
	
	/**
	 * Handles every server reply except verification. APIID picks the branch, and finalFlag
	 * decides whether a page callback is due.
	 */
	private Handler handler = new HttpHandler(mContext) {
		@Override
		protected void succeed(String data) {
			try {
				JSONObject mJsonObject = new JSONObject(data);
				int apiId = mJsonObject.optInt("APIID");
				int resultCode = mJsonObject.optInt("resultCode");
				// getString throws if message is absent, which skips all handling below and sends
				// no callback.
				mJsonObject.getString("message");
				JSONObject jsonObject =new JSONObject();
				JSONObject modelObj =new JSONObject();
				if (resultCode == 0) {
					if (apiId == SettingData.API_QUERY) {
						JSONObject obj = mJsonObject.optJSONObject("data");
						// When no person matches the device id, one is created, and the getUser
						// answer waits for the API_ADD reply.
						if(obj != null){
							long personId = obj.optLong("personId");
							SettingData.getInstance().setPersonId(personId);
							SettingData.getInstance().saveData(mContext);
							jsonObject.put("status", true);
						}else{
							startCreatePerson("Android Mobile", deviceId);
						}
					} else if (apiId == SettingData.API_GETMODEL) {
						JSONArray array = mJsonObject.optJSONArray("data");
						if (array != null && array.length() > 0) {
							// Only the first template in the list is used; its picdata replaces
							// modelStr for later alive checks.
							JSONObject item = array.getJSONObject(0);
							String img = item.getString("picdata");
							if (img != null) {
								modelStr = img;
								dApplication.setModel(modelStr);
							}
							if (finalFlag == getModelFlag) {
								finalFlag = -1;
								Bitmap bitmap = BitmapUtils.convertStringToBitmap(modelStr);
								String fileName = "capture.jpg";
								String path = MDModlueUtil.getRealFsPath("fs://capture.jpg", mContext);
								saveImageToGallery(mContext, fileName, bitmap);
								modelObj.put("status", true);
								modelObj.put("photo", path);
								handleCallbackOnUI(getModelCallback,modelObj.toString(), null);
							}
						} else if (finalFlag == getModelFlag) {//没有模板
							finalFlag = -1;
							modelObj.put("status", false);
							handleCallbackOnUI(getModelCallback,modelObj.toString(), null);
						}
					} else if (apiId == SettingData.API_ADD) {
						JSONObject obj = mJsonObject.optJSONObject("data");
						long personId = obj.optLong("personId");
						SettingData.getInstance().setPersonId(personId);
						SettingData.getInstance().saveData(mContext);
						needModel = true;
						jsonObject.put("status", true);
					} else if (apiId == SettingData.API_DELETE) {
						// The old templates are gone, so the new model photo is uploaded; the
						// API_MODEL reply then starts recognition.
						if(aliveCheckStarted){
							startModelSimple(modelStr);
						}
					} else if (apiId == SettingData.API_MODEL)
					{
						if(aliveCheckStarted){
							startRecog(false);
						}	
					}
					
				} else {
					if (apiId == SettingData.API_ADD) {
						jsonObject.put("status", false);
					} else if (apiId == SettingData.API_QUERY) {
						jsonObject.put("status", false);
					} else if (apiId == SettingData.API_DELETE) {
						// A failed delete still proceeds to upload, so the alive check continues
						// even when no templates existed.
						if(aliveCheckStarted){
							startModelSimple(modelStr);
						}
					} 
					if (finalFlag == getModelFlag) {//获取模板失败
						finalFlag = -1;
						modelObj.put("status", false);
						handleCallbackOnUI(getModelCallback,modelObj.toString(), null);
					}
					
				}
				// getUser is answered only after a branch has set status; a query that triggers
				// person creation is answered on the API_ADD reply instead.
				if (finalFlag == getUserFlag && jsonObject.has("status")) {//获取用户
					finalFlag = -1;
					handleCallbackOnUI(getUserCallback, jsonObject.toString(), null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void connectError(Message msg) {
				// Connection failures are reported with code -2 to whichever request finalFlag
				// marks; checkAliveFlag has no case here.
				JSONObject jsonObject =new JSONObject();
				try {
					jsonObject.put("status", false);
					jsonObject.put("code", -2);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				switch (finalFlag) {
					case 0://获取用户
						handleCallbackOnUI(getUserCallback,jsonObject.toString(), null);
						break;
					case 1://获取模板
						handleCallbackOnUI(getModelCallback,jsonObject.toString(), null);
						break;
					case 2://采集注册
						handleCallbackOnUI(makeModelCallback ,jsonObject.toString(), null);
						break;
					case 3://活体检测
						handleCallbackOnUI(aliveCheckCallback,jsonObject.toString(), null);
						break;
				}
			}
	};

	/**
	 * Looks up the server person whose identifyCard is the given id; the reply arrives in handler
	 * as API_QUERY.
	 */
	public void startQueryPerson(String id) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", "API_KEY_PLACEHOLDER"));
		params.add(new BasicNameValuePair("identifyCard", id));
		params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
		new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/person/get_by_identifycard", params, SettingData.API_QUERY);
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to external storage under a folder named after the
	 * app package, replacing any file with the same name. Write errors are printed and not thrown,
	 * so callers get no failure signal.
	 */
	public static void saveImageToGallery(Context context, String fileName, Bitmap bmp) {
		File appDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		File file = new File(appDir, fileName);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The camera app writes to aeye/capture.jpg on external storage, and mCapImage keeps that Uri
	 * so onActivityResult can read the file back. Without a camera app it returns silently.
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File sd = Environment.getExternalStorageDirectory(); // SD Card
		String path = sd.getPath() + "/aeye";
		File file = new File(path); // 路径
		if (!file.exists()) {
			file.mkdir();
		}
		mCapImage=Uri.fromFile(new File(file, "capture.jpg"));
		intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapImage);
		intent.putExtra("camerasensortype", 2);
		intent.putExtra("return-data", true);
		try {
			startActivityForResult(intent, REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
			return;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of cancelled or failed activities fall through with no callback, so the page is
		// not answered for them.
		switch (requestCode) {
		case REQUEST_CAPTURE: {
			if (resultCode == Activity.RESULT_OK) {
				if (mCapImage != null) {
					String cameraImage = mCapImage.toString();
					String path = null;
					if(cameraImage.contains("file://")){
						path = cameraImage.substring(7);
					}
					if(path == null){
						JSONObject errobj = new JSONObject();
						try {
							errobj.put("status", false);
							errobj.put("code", -1);
							handleCallback(makeModelCallback, errobj.toString(), null);

						} catch (Exception e) {
						}
							return;
					}
					InputStream is = MDModlueUtil.getPathStream(path,mContext);
					Bitmap bitmap = BitmapFactory.decodeStream(is); 
							
					if (cameraImage != null) {
						MediaScannerConnection.scanFile(mContext,new String[] { cameraImage.substring(7) }, null,null);
					}
					// The photo is cut to 240x240 before encoding; if the cut returns null,
					// makeModelCallback gets status false, code -1.
					Bitmap compressBitmap = AEFaceTools.getInstance().AEYE_CutPic(bitmap, 240, 240);
					try {
						if (compressBitmap != null) {
							if (mCapMode == 0) {
								modelStr= BitmapUtils.convertIconToString(compressBitmap);
								dApplication.setModel(modelStr);
								startModel(modelStr,path);
							}
						} else {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", false);
								obj.put("code", -1);
								handleCallback(makeModelCallback, obj.toString(), null);

							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
		case REQUEST_INTRODUCE: {
			if (resultCode == Activity.RESULT_OK){
				// Same steps as the no-introduction branch in aliveCheck, minus saving
				// capture.jpg: encode the model photo, then delete old templates to start the
				// upload chain.
				new Thread(new Runnable() {
					@Override
					public void run() {
						//压缩
						if(compressModelPhoto)
						{
							Bitmap compressBitmap =AEFaceTools.getInstance().AEYE_CutPic(aliveCheckBitmap, 240, 240);
							modelStr= BitmapUtils.convertIconToString(compressBitmap);
						}
						else
						{
							modelStr= BitmapUtils.convertIconToString(aliveCheckBitmap);
						}
						dApplication.setModel(modelStr);
						try {
							startDelModel();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
		break;
		case GET_PERSONNEL_FACE: {
			if (resultCode == Activity.RESULT_OK) {
				if (mCapImage != null) {
					String cameraImage = mCapImage.toString();
					String path = null;
					if(cameraImage.contains("file://")){
						path = cameraImage.substring(7);
					}
					
					// The failure shape matches checkAlive's: numeric status 0, empty photo, code
					// -1.
					if(path == null){
						JSONObject errobj = new JSONObject();
						try {
							errobj.put("status", 0);
							errobj.put("photo", "");
							errobj.put("code", -1);
							handleCallback(getPersonnelFaceCallback, errobj.toString(), null);
						} catch (Exception e) {
						}
						return;
					}
					InputStream is = MDModlueUtil.getPathStream(path,mContext);
					Bitmap bitmap = BitmapFactory.decodeStream(is); 
					if (cameraImage != null) {
						MediaScannerConnection.scanFile(mContext,new String[] { cameraImage.substring(7) },null, null);
					}
					Bitmap compressBitmap = AEFaceTools.getInstance().AEYE_CutPic(bitmap, 240, 240);
					try {
						if (compressBitmap != null) {
							if (mCapMode == 0) {
								modelStr = BitmapUtils.convertIconToString(compressBitmap);
								
								JSONObject obj = new JSONObject();
								try {
									obj.put("status", 0);
									obj.put("photo", modelStr);
									obj.put("code", 0);
									handleCallback(getPersonnelFaceCallback, obj.toString(), null);
								} catch (Exception e) {
									MDModlueUtil.log("onActivityResult" + e.getMessage());
								}
							}
						} else {
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", 0);
								obj.put("photo", "");
								obj.put("code", -1);
								handleCallback(getPersonnelFaceCallback, obj.toString(), null);
							} catch (Exception e) {
								MDModlueUtil.log("onActivityResult" + e.getMessage());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uploads the photo as the person's face template, then reports success to makeModelCallback
	 * right away. It does not wait for the server reply, which is handled separately as API_MODEL.
	 */
	public void startModel(String photo,String pic) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", "API_KEY_PLACEHOLDER"));
		params.add(new BasicNameValuePair("base64Pics", photo));
		params.add(new BasicNameValuePair("personId", SettingData.getInstance().getPersonId() + ""));
		params.add(new BasicNameValuePair("bioType", 1 + ""));
		params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
		new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/feature/face/add", params, SettingData.API_MODEL);
		Bitmap bitmap = BitmapUtils.convertStringToBitmap(photo);
		saveImageToGallery(mContext, "photo.jpg", bitmap);
		MDModlueUtil.getRealFsPath("fs://photo.jpg",mContext);
		
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", true);
			obj.put("code", 0);
			obj.put("photo", pic);
		} catch (Exception e) {
		}
		handleCallback(makeModelCallback, obj.toString(), null);
	}
	
	/**
	 * Same upload without a page callback; in the alive-check chain, its API_MODEL reply starts
	 * recognition.
	 */
	public void startModelSimple(String photo) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", "API_KEY_PLACEHOLDER"));
		params.add(new BasicNameValuePair("base64Pics", photo));
		params.add(new BasicNameValuePair("personId", SettingData.getInstance().getPersonId() + ""));
		params.add(new BasicNameValuePair("bioType", 1 + ""));
		params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
		new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/feature/face/add", params, SettingData.API_MODEL);
	}

	/**
	 * Creates a person with a fixed name, sex 0 and the group from SettingData, keyed by the
	 * device id. The API_ADD reply saves the new personId.
	 */
	public void startCreatePerson(String name, String id) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", "API_KEY_PLACEHOLDER"));
		params.add(new BasicNameValuePair("sex", 0 + ""));
		params.add(new BasicNameValuePair("groupId", SettingData.GROUP_ID));
		params.add(new BasicNameValuePair("personName", name));
		params.add(new BasicNameValuePair("identifyCard", id));
		params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
		new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/person/create", params, SettingData.API_ADD);
	}

	/**
	 * Requests the person's face templates; the API_GETMODEL reply fills modelStr and, if getModel
	 * is pending, answers it.
	 */
	public void startGetModel() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", "API_KEY_PLACEHOLDER"));
		params.add(new BasicNameValuePair("personId", SettingData.getInstance().getPersonId() + ""));
		params.add(new BasicNameValuePair("bioType", 1 + ""));
		params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
		new HttpConnectionUtils(handler).post(SettingData.getInstance().getServerAddr() + "/feature/face/get_list", params, SettingData.API_GETMODEL);
	}

	private void startRecog(boolean onlyAlive) {
		// Needs 200 * 1024 * 1024 = 209715200 bytes per the SDK environment check; otherwise only
		// a toast is shown, and no callback reaches the page.
		if (!AEFacePack.getInstance().AEYE_EnvCheck(mContext, 200 * 1024 * 1024)) {
			Toast.makeText(mContext, "内存太低，请先清理下内存！", Toast.LENGTH_LONG).show();
			return;
		}

		SettingData setting = SettingData.getInstance();
		setting.updateData(mContext);

		Bundle paras = new Bundle();
		paras.putInt("FetchImageNum", setting.getFetchImageNum());
		paras.putInt("AliveSwitch", setting.getAliveSwitch());
		paras.putInt("AliveMotionNum", setting.getAliveMotionNum());
		paras.putInt("AliveLevel", setting.getAliveLevel());
		paras.putInt("AliveFirstMotion", setting.getAliveFirstMotion());
		paras.putInt("ContinueFailDetectNum", setting.getContinueFailDetectNum());
		paras.putInt("ContinueSuccessDetectNum", setting.getContinueSuccessDetectNum());
		paras.putInt("AliveFixMotionSwitch", setting.getAliveFixMotionSwitch());
		paras.putInt("SingleAliveMotionTime", setting.getSingleAliveMotionTime());
		paras.putInt("ModelOverTime", setting.getModelOverTime());
		paras.putInt("ShowBackButton", setting.getShowBackButton());
		paras.putString("toptitle", setting.getTitleTopBar());
		paras.putInt("VoiceSwitch", setting.getVoiceSwitch());
		paras.putInt("QualitySwitch", setting.getQualitySwitch());
		paras.putInt("CameraId", setting.getCameraId());
		
		paras.putInt("ColorBottomBarBg", 0x00000000); // 底部条的背景颜色
		paras.putInt("ColorTopBarBg", 0xEE222222); // 顶部条的背景颜色
		// A later put replaces the ShowBackButton value read from settings, so the back button is
		// always requested.
		paras.putInt("ShowBackButton", 1);

		// Registering this class as listener makes the SDK report back through onFinish and the
		// other AEFaceInterface methods.
		AEFacePack.getInstance().AEYE_SetListener(this);
		AEFacePack.getInstance().AEYE_SetParameter(paras);
		AEFacePack.getInstance().AEYE_BeginRecog(mContext);
	}

	@Override
	public void onStart(int code, String msg) {
	}

	@Override
	public void onProcess(int icode, String progress) {
	}

	//点击活体检测返回的显示数据
	private void parseDisplayData(int icode, int value) {
		displayImage(dApplication.getSnapData());
		String model = dApplication.getModel();
		if (icode == 0) {
			// A successful detection with no model template yields msgAlive 1, the same value as a
			// failed match.
			if (model == null) {
				msgAlive = 1;
			} else {
				msgAlive = icode;
			}

		} else {
			msgAlive = -1;
		}
		try {
			if (value == 0 && strImage != null) {
				startVerify(strImage);
			}else {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("status", msgRecog);
				jsonObject.put("msgAlive", msgAlive);
				jsonObject.put("acqPhoto", acqPhoto);
				handleCallback(aliveCheckCallback, jsonObject.toString(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the server to compare the frame with the person's stored template; the reply goes to
	 * verifyHandler instead of the shared handler.
	 */
	public void startVerify(String photo) throws Exception {
		String personId = SettingData.getInstance().getPersonId() + "";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apiKey", "API_KEY_PLACEHOLDER"));
		params.add(new BasicNameValuePair("base64Pic", photo));
		params.add(new BasicNameValuePair("personId", personId));
		params.add(new BasicNameValuePair("bioType", 1 + ""));
		params.add(new BasicNameValuePair("apiSign", SHA1Util.encodeSHA(params)));
		new HttpConnectionUtils(verifyHandler).post(SettingData.getInstance().getServerAddr() + "/recognition/face/verify", params, SettingData.API_RECOG);
	}

	private Handler verifyHandler = new HttpHandler(mContext) {
		@Override
		protected void succeed(String data) {
			try {
				JSONObject mJsonObject = new JSONObject(data);
				int apiId = mJsonObject.optInt("APIID");
				// resultData is read before resultCode is checked; if data is missing, optInt
				// throws and the catch leaves msgRecog and msgAlive unchanged.
				JSONObject resultData = mJsonObject.optJSONObject("data");
				int resultCode = mJsonObject.optInt("resultCode");
				mJsonObject.getString("message");
				if (resultCode == 0) {
					if (apiId == SettingData.API_RECOG) {
						int recogresult = resultData.optInt("recogresult");
						if (recogresult == 1) {
							msgRecog = true;
							msgAlive = 0;
						} else {
							msgRecog = false;
							msgAlive = 1;
						}
					}
				} else {
					msgRecog = false;
					msgAlive = -1;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result is sent even when parsing fails, so the page always gets an answer after
			// a verify reply.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("status", msgRecog);
				jsonObject.put("msgAlive", msgAlive);
				jsonObject.put("acqPhoto", acqPhoto);
				handleCallbackOnUI(aliveCheckCallback, jsonObject.toString(), null);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void connectError(Message msg) {
			msgRecog = false;
			msgAlive = -2;
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("status", msgRecog);
				jsonObject.put("msgAlive", msgAlive);
				jsonObject.put("acqPhoto", acqPhoto);
				handleCallbackOnUI(aliveCheckCallback, jsonObject.toString(), null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Expects snap JSON with an images object whose "0" key holds base64. If parsing fails,
	 * strImage and acqPhoto keep their earlier values.
	 */
	private int displayImage(String snapData) {
		try {
			JSONObject jsonObject = new JSONObject(snapData);
			JSONObject imagejo = jsonObject.getJSONObject("images");
			strImage = imagejo.getString("0");
			BitmapUtils.convertStringToBitmap(strImage);
			acqPhoto = strImage;
		} catch (Exception e) {

		}
		return 0;
	}

	/**
	 * Runs the callback on the current thread; the HTTP reply handlers use handleCallbackOnUI,
	 * which posts to the main thread.
	 */
	public void handleCallback(String callbackId, String data,String error) {
		excuteCallback(callbackId, data, error);
	}

	public void handleCallbackOnUI(String callbackId, String data,String error) {
		CallbackInfo callbackInfo = new CallbackInfo();
		callbackInfo.callbackId = callbackId;
		callbackInfo.data = data;
		callbackInfo.error = error;
		excuteCallbackOnMainThread(callbackInfo);
	}
	@Override
	public void onFinish(int icode, String snapData) {
		dApplication.setSnapData(snapData);
		int code = decodeError(icode);
		// checkAlive results bypass verification: status is 1 only when the mapped code is 0, and
		// photo carries the whole snapshot JSON string.
		if(finalFlag == checkAliveFlag){
			int status = 1;
			if (code!=0) {
				status = 0;
			}
			JSONObject obj = new JSONObject();
    		try {
    			obj.put("status", status);
    			obj.put("photo", snapData);
    			obj.put("code", code);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		handleCallback(getPersonnelFaceCallback, obj.toString(), null);
		}else {
			parseDisplayData(code, icode);
		}
	}

	// 将SDK返回值转换为回调中的错误码
	private int decodeError(int icode) {
		int code;
		switch (icode) {
		case -1:
			code = -1;
			break;
		case -4:
			code = -3;
			break;
		case -9:
			code = -4;
			break;
		case -10:
			code = -5;
			break;
		default:

			if (AEFacePack.getInstance().isAliveOff()) {// 判断是否属于关闭活体检测的配置
				code = 0;
			} else {
				code = 0;
			}
			break;
		}
		return code;
	}

	@Override
	public void onPrompt(int code, String msg) {
	}
}
