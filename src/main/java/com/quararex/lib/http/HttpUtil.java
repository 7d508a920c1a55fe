/*
 * Sends HTTP requests and reports each outcome as a map of result codes, body text or a saved file
 * path. Callers fill a shared parameter map through addParams, then call one request method. GET
 * requests put the parameters in the query string, form POSTs use them as fields, and multipart
 * POSTs send them as text parts. The file download resumes from bytes already on disk and streams
 * progress to an optional listener. A cancel flag set by setExit is polled by the GET and download
 * read loops. The static helpers openUrl, getErrorDesc and httpCode2Errcode use no instance state.
 */
package com.quararex.lib.http;

import android.content.Context;
import android.util.Log;

import com.quararex.lib.util.FileHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Each instance carries its own parameter map, cancel flag, exit reason and listener, so the
 * instance methods read whatever state earlier calls left on it.
 */
public class HttpUtil {
	
	/**
	 * Result codes stored under KEY_ERROR_CODE for a normal end and for a cancel; failure codes
	 * start at 100.
	 */
	public static final int	ERROR_SUCCESS = 1;
	public static final int	ERROR_SELF_CANCEL = 2;

	/**
	 * getErrorDesc has a message for most of these codes; ERROR_INVALID_REQUEST and
	 * ERROR_INVALID_SAVE_PATH fall to its default text.
	 */
	public static final int ERROR_INVALID_REQUEST = 100;
	public static final int ERROR_INVALID_URL = 101;
	public static final int ERROR_INVALID_PARAM = 102;
	public static final int ERROR_CONNECT2NETWORK = 103;
	public static final int ERROR_WRITE_FILE = 104;
	public static final int ERROR_NET_IO = 105;
	public static final int ERROR_SERVER_PACKET = 106;
	public static final int ERROR_FILE_NOT_EXIST = 107;
	public static final int ERROR_BITMAP_DECODED_FAILED = 108;
	public static final int ERROR_CREATE_FILE = 109;
	public static final int ERROR_ALREADY_EXIST = 110;
	
	public static final int ERROR_UNKNOWN= 200;
	public static final int ERROR_SERVER_RETURN= 202;
	public static final int ERROR_NO_SPACE = 203;
	public static final int ERROR_INVALID_SAVE_PATH = 201;

	/**
	 * Milliseconds, applied to both connect and read timeouts (6 s) everywhere except
	 * doPostStreamRequest, which sets its own 20 s and 30 s limits.
	 */
	public static final int NETTIMEOUT = 6000;
	public static final int TASK_TYPE_INVALID = -1;
	
	/**
	 * Keys of the result maps that the request methods return.
	 */
	public static final String KEY_TASK_TYPE = "tasktype";
	public static final String KEY_ERROR_MSG = "errmsg";
	public static final String KEY_PATH = "path";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_ERROR_CODE = "errcode";
	public static final String KEY_EXIST_REASON = "existreason";
	
	/**
	 * Values stored under KEY_EXIST_REASON and held in nExistReason.
	 */
	public static final int EXIST_FOR_SUCCESS = 0;
	public static final int EXIST_FOR_CANCEL = 1;
	public static final int EXIST_FOR_ERROR = 2;
	
	/**
	 * Starts at success; the read loops set it to cancel or error, and the final branch of
	 * doGetRequest and doGetFile is chosen from it.
	 */
	public int nExistReason = EXIST_FOR_SUCCESS;
	/**
	 * Error code recorded by doGetFile's read loop and reported if the download ends short of its
	 * total size.
	 */
	protected int nErrcode = 0;
	/**
	 * Cancel flag written by setExit and polled by the read loops of doGetRequest and doGetFile.
	 */
	protected boolean bExist = false;
	/**
	 * Created on the first addParams call; while it is null, requests carry no parameters.
	 */
	protected HashMap<String,String> paramsMap = null;
	/**
	 * Body text of doGetRequest, built by appending each line read.
	 */
	protected String strResponse = "";
	/**
	 * Optional; every callback site checks it for null first.
	 */
	protected ITaskListener httpTaskListener = null;

	public void setListener(ITaskListener listener) {
		this.httpTaskListener = listener;
	}
			
    /**
     * A repeated name replaces the earlier value. Requests read the map in HashMap iteration
     * order, not insertion order.
     */
    public void addParams(String strParamName, String strParamValue) {
    	if (paramsMap == null) {
			paramsMap = new HashMap<String,String>();
		}
		paramsMap.put(strParamName, strParamValue);
	}
    
    /**
     * Only raises the flag: doGetRequest stops before reading the next line, and doGetFile stops
     * before the next 4 KB read.
     */
    public void setExit() {
    	bExist = true;
    }
 
    /*********************
	 * 功能: 产生请求数据的URL
	 * 输入: strUrl基本URL
	 * 输出: 请求数据的URL
	 *********************/
    private String getRequestUrl(String strUrl) {
    	String strResultUrl = null;
    	String strParamsUrl = getRequestParamsUrl();
		// An empty or whitespace-only parameter string leaves the base URL unchanged, so no bare
		// "?" is appended.
		if (strParamsUrl == null || strParamsUrl.trim().equalsIgnoreCase("")) {
    		strResultUrl = strUrl;
    	} else {
    		// For example, base U with the single parameter a = "x y" becomes U + "?a=x+y".
    		strResultUrl = strUrl + "?" + strParamsUrl;
    	}
		return strResultUrl;
    }
		
    /*********************
	 * 功能: 产生请求数据的参数部分
	 * 输出: 请求数据链接的参数部分
	 *********************/
    private String getRequestParamsUrl() {
    	String strResultUrl = "";
        
    	if (paramsMap != null) {
    		Set<String> keys = paramsMap.keySet();
        	// Lets "&" go only between pairs, never before the first.
        	boolean isFrist = true;
        	for (Iterator<String> itr = keys.iterator(); itr.hasNext();) {
        		String strKey = itr.next();
        		String strValue = paramsMap.get(strKey);
        		if (isFrist) {
            		isFrist = false;
            	} else {
            		strResultUrl += "&";
            	}
        		if (strValue != null) {
        			// The one-argument URLEncoder.encode uses the platform default charset, and it
        			// encodes a space as "+".
        			strResultUrl += URLEncoder.encode(strKey) + "=" + URLEncoder.encode(strValue);
        		}
        	}
    	}
		
		return strResultUrl;
    }
    
    /*********************
	 * 功能: 获取URL所对应的网页的内容
	 * 输入: strResultUrl:网页的链接地址
	 * 输出: 网页内容字符串
	 *********************/  
    public static String openUrl(String strResultUrl)  {
    	 // Returns null for a malformed URL or any I/O error, otherwise the body. readLine drops
    	 // line terminators and lines are joined with no separator, so a body of "a" and "b" on
    	 // two lines returns "ab".
    	 URL requestUrl = null;
		 String strResponse = null;
		 
		 try {
			requestUrl = new URL(strResultUrl);
		} catch (MalformedURLException e) {
			return strResponse;
		}
		
		try {
			// Reset to "" so that a reachable page with an empty body returns an empty string, not
			// null.
			strResponse = "";
			HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setConnectTimeout(NETTIMEOUT);
			conn.setReadTimeout(NETTIMEOUT);
			conn.connect();
			InputStream is = conn.getInputStream();
			if (is != null) {
				// The body is always decoded as UTF-8, whatever charset the response declares.
				BufferedReader breader = new BufferedReader(new InputStreamReader(is, "utf8"));
				String strLine = breader.readLine();
				while (strLine != null) {
					strResponse += strLine;
					strLine = breader.readLine();
				}
			} else {
				strResponse = null;
				return strResponse;
			}			
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					strResponse = null;
					return strResponse;
				}
			}
		} catch (IOException e) {
			strResponse = null;
			return strResponse;
		}		

		return strResponse;
    }
         
    /*********************
	 * 功能: 执行Get请求
	 * 输入: strUrl的基本URL
	 * 输出: 包含下载结果的Map
	 *********************/
	public Map<String,Object> doGetRequest(String strUrl) {
		// The query-string URL is built first so the listener's OnBeginTask call receives the
		// exact address requested.
		String strResultUrl = getRequestUrl(strUrl);		
		Map<String,Object> resultMap = new HashMap<String,Object>();
		URL requestUrl = null;
		InputStream is = null;

		try {
			requestUrl = new URL(strResultUrl);
		} catch (MalformedURLException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_INVALID_URL);
			// A malformed URL returns at once, before any listener callback.
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
			return resultMap;
		}
		
		int nReadFinishedSize = 0;
		if (httpTaskListener != null) {
			// Progress starts at zero and no file path is given, since this method keeps the body
			// in memory.
			httpTaskListener.OnBeginTask(strResultUrl, nReadFinishedSize, null);
		}	
		
		try {
			HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();		
			conn.setConnectTimeout(NETTIMEOUT);
			conn.setReadTimeout(NETTIMEOUT);
			// Reading the content length makes the connection send the request and read the
			// headers, so the later connect() call adds nothing. The value is a byte count, or -1
			// when the server gives none.
			int nTotalSize = conn.getContentLength();
			if (httpTaskListener != null) {
				httpTaskListener.OnGetSize(nTotalSize);
			}
			conn.connect();
			is = conn.getInputStream();
			if (is != null) {
				BufferedReader breader = new BufferedReader(new InputStreamReader(is, "utf8"));
				String strLine = breader.readLine();
				while (strLine != null && !bExist) {
					strResponse += strLine;
					// Progress counts characters in the accumulated text without line breaks, so
					// it can differ from the byte total passed to OnGetSize.
					nReadFinishedSize = strResponse.length();
					if (httpTaskListener != null) {		
						httpTaskListener.OnNotifyProcess(nReadFinishedSize);
					}
					strLine = breader.readLine();
				}
				// A line left unread means the cancel flag ended the loop.
				if (strLine != null) {
					nExistReason = EXIST_FOR_CANCEL;
				}
			} else {
				resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
				resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
				return resultMap;
			}			
		} catch (IOException e) {
			// The exception is not returned here; control falls through to close the stream and to
			// the final branch, which writes ERROR_NET_IO.
			nExistReason = EXIST_FOR_ERROR;
			nErrcode = ERROR_NET_IO;
		}
		
		if(is!=null) {
			try {
				is.close();
			} catch (IOException e) {
				resultMap.put(KEY_ERROR_CODE, ERROR_NET_IO);
				resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
				return resultMap;
			}
		}
		
		// Success calls OnFinishedTask with a null path and returns the text. A cancel returns a
		// map with neither code nor reason. Any other exit reason yields ERROR_NET_IO with no
		// OnFailed call.
		if (nExistReason == EXIST_FOR_SUCCESS) {
			if(httpTaskListener != null) {
				httpTaskListener.OnFinishedTask(null);
			}
			resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT, strResponse);
		} else if (nExistReason != EXIST_FOR_CANCEL) {
			resultMap.put(KEY_ERROR_CODE, ERROR_NET_IO);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		}
		return resultMap;
	}

	/* *****************************************
	 * 设置返回结果为出现错误的结果，并通知上层下载失败
	 ******************************************/	
	private void setErrorMap(HashMap<String,Object> resultMap, int nErrorCode) {
		// Keeps the map and the listener in step: both get the same failure code.
		resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		resultMap.put(KEY_ERROR_CODE, nErrorCode);
		if(httpTaskListener != null) {
			httpTaskListener.OnFailed(nErrorCode);
		}
	}
	
	/*********************
	 * 功能: 执行文件下载
	 * 输入: strFileUrl文件的基本URL
	 * 输出: 包含下载结果的Map
	 *********************/
	public Map<String,Object> doGetFile(Context context, String strFileUrl, String strSavePath, 
			String strFileName, boolean bContinue) {
		// Result map for this download; the exit reason starts as error, and only the cancel
		// branch replaces it.
		HashMap<String,Object> resultMap = new HashMap<String,Object>();	
		
		resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		String strResultUrl = getRequestUrl(strFileUrl);
		StringBuffer strFilePath = new StringBuffer();
		// On return, strFilePath holds the path of the opened file, which is reported to the
		// listener and under KEY_PATH.
		FileOutputStream fos = FileHelper.getOutputStream(context, strSavePath, strFileName, bContinue, strFilePath);
		if(fos == null) {
			setErrorMap(resultMap, ERROR_CREATE_FILE);
			return resultMap;
		}
		String strOutputFilePath = strFilePath.toString();
			
		// The file is closed on every way out, and the network stream with it once it is open.
		InputStream is = null;
		try {
			URL requestUrl = null;
			try {
				requestUrl = new URL(strResultUrl);
			} catch (MalformedURLException e) {
				setErrorMap(resultMap, ERROR_INVALID_URL);
				return resultMap;
			}

			long nTotalSize = -1;
			long nLeftToReadSize = -1;

			long nReadFinishedSize = 0;
			try {
				int nBeginRange = 0;
				if (bContinue) {
					// With bContinue, the request resumes after the bytes already on disk;
					// otherwise it starts at 0.
					nBeginRange = FileHelper.getExistFileSize(context, strSavePath, strFileName);
				}
				HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
				conn.setConnectTimeout(NETTIMEOUT);
				conn.setReadTimeout(NETTIMEOUT);
				conn.setRequestProperty("User-Agent", "sndalib");
				// For example, 1000 existing bytes give "bytes=1000-". The header is sent even
				// from 0, as "bytes=0-".
				String  strByteRange = "bytes=" + nBeginRange + "-";
				conn.setRequestProperty("Range", strByteRange);
				// For a 206 reply this is the remaining byte count, for a 200 reply the whole
				// body; -1 means unknown and is rejected below.
				nLeftToReadSize = conn.getContentLength();
				// HttpURLConnection returns -1 when the reply is not valid HTTP.
				int nCode = conn.getResponseCode();
				if (nCode == -1) {
					setErrorMap(resultMap, ERROR_CONNECT2NETWORK);
					return resultMap;
				}
				// 416 means the range starts at or past the end of the resource, so the file on
				// disk is taken as complete: its path is returned with ERROR_ALREADY_EXIST and no
				// OnFailed call. This test comes before the general 4xx branch, which would
				// otherwise catch 416.
				if (nCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
					resultMap.put(KEY_ERROR_CODE, ERROR_ALREADY_EXIST);
					resultMap.put(KEY_PATH, strOutputFilePath);
					return resultMap;
				} else if (nCode >= 400 && nCode < 500) {
					setErrorMap(resultMap, ERROR_FILE_NOT_EXIST);	
					return resultMap;
				} else if (nCode >= 500 && nCode <= 600) {
					setErrorMap(resultMap, ERROR_SERVER_RETURN);	
					return resultMap;
				} else if (nCode == HttpStatus.SC_PARTIAL_CONTENT)   {//读取到部分数据
					// For example, 1000 bytes on disk and a 206 reply of 500 bytes give a total of
					// 1500.
					nTotalSize = nLeftToReadSize + nBeginRange;
				} else if (nCode == HttpStatus.SC_OK) {//读取到全部数据
					// A 200 reply sends the whole body, so the content length alone is the total,
					// and the file starts again from its first byte.
					nTotalSize = nLeftToReadSize;
					nBeginRange = 0;
					fos.getChannel().truncate(0);
				}else {
					setErrorMap(resultMap, ERROR_SERVER_RETURN);//服务器返回错误	
					return resultMap;
				}
				// A reply of unknown length, such as a chunked one, is refused even when its
				// status was accepted.
				if (nLeftToReadSize == -1) {
					setErrorMap(resultMap, ERROR_CONNECT2NETWORK);
					return resultMap;
				}
				// Progress is counted from the bytes already on disk, so the listener sees
				// absolute positions against nTotalSize.
				nReadFinishedSize = nBeginRange;
				if (httpTaskListener != null) {
					httpTaskListener.OnGetSize(nTotalSize);
				}
				conn.connect();
				is = conn.getInputStream();
				if (is != null) {
					nReadFinishedSize = nBeginRange;
					if (httpTaskListener != null) {
						httpTaskListener.OnBeginTask(strResultUrl, nReadFinishedSize, strOutputFilePath);
					}
				} else {
					setErrorMap(resultMap, ERROR_NET_IO);
					return resultMap;
				}
			} catch (IOException e) {
				setErrorMap(resultMap, ERROR_NET_IO);
				return resultMap;
			}

			// Reads 4 KB at a time until a cancel, three failed reads in a row, or a write
			// failure.
			byte[] buf = new byte[1024 * 4];
			int numread = 0;
			while (true) {
				if (bExist) {
					nExistReason = EXIST_FOR_CANCEL;
					break;
				}
				int nTryTimes = 0;
				// An IOException or a return of 0 or -1 counts as a failed try. End of stream
				// returns -1 every time, so a normal finish also uses up all three tries and
				// leaves the reason as error with ERROR_NET_IO. Completion is then decided below
				// by comparing byte counts.
				for (nTryTimes = 0; nTryTimes < 3; nTryTimes++) {
					try {
						numread = is.read(buf);
					} catch (IOException e) {
						nExistReason = EXIST_FOR_ERROR;
						nErrcode = ERROR_NET_IO;
						continue;
					}
					if (numread <= 0) {
						nExistReason = EXIST_FOR_ERROR;
						nErrcode = ERROR_NET_IO;
						continue;
					}
					break;
				}
				// No byte was read in three tries, whether from end of stream or from read errors.
				if (nTryTimes == 3) {
					break;
				}
				try {
					// A failed write is reported as ERROR_NO_SPACE, not as a network error.
					fos.write(buf, 0, numread);
					nReadFinishedSize += numread;
					if (httpTaskListener != null) {
						httpTaskListener.OnNotifyProcess(nReadFinishedSize);
					}
				} catch (IOException e) {
					nExistReason = EXIST_FOR_ERROR;
					nErrcode = ERROR_NO_SPACE;
					break;
				}
			}
		
			// The partial file is not deleted here; the listener gets OnFailed with
			// ERROR_SELF_CANCEL.
			if (nExistReason == EXIST_FOR_CANCEL) {
				if (httpTaskListener != null) {
					httpTaskListener.OnFailed(ERROR_SELF_CANCEL);
				}
				resultMap.put(KEY_EXIST_REASON, EXIST_FOR_CANCEL);
				resultMap.put(KEY_ERROR_CODE, ERROR_SELF_CANCEL);
				return resultMap;
			} else if (nExistReason != EXIST_FOR_SUCCESS) {
				// The usual path after end of stream: with a total of 1500 and 1500 bytes counted,
				// the download succeeds; with 1400 counted, the recorded nErrcode is reported.
				if (nReadFinishedSize != nTotalSize || nTotalSize == -1) {
					setErrorMap(resultMap, nErrcode);
					return resultMap;
				} else {
					resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
					if (httpTaskListener != null) {
						httpTaskListener.OnFinishedTask(strOutputFilePath);
					}
				}
			} else if (nExistReason == EXIST_FOR_SUCCESS){
				// A known total must match the byte count; with an unknown total (-1), the count
				// is accepted as it is.
				if (nReadFinishedSize != nTotalSize && nTotalSize != -1) {
					setErrorMap(resultMap, ERROR_NET_IO);
					return resultMap;
				} else {				
					if (httpTaskListener != null) {
						httpTaskListener.OnFinishedTask(strOutputFilePath);
					}
				}
			} 
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					setErrorMap(resultMap, ERROR_NET_IO);
					return resultMap;
				}
			}
		
			// Also reached from the count-matched branch above, which has already put
			// ERROR_SUCCESS and called OnFinishedTask.
			resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
			resultMap.put(KEY_PATH, strOutputFilePath);
			return resultMap;
		} finally {
			// Runs on every return, including the early error returns, so the file is always
			// closed; close errors are ignored.
			try {
				fos.close();
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	
	/*********************
	 * 功能: 执行Post请求，直接用于纯文本内容的post
	 * 输入: strUrl的基本URL
	 * 输出: 包含下载结果的Map
	 *********************/
	public Map<String,Object> doPostRequest(String strUrl) {
		// Sends the parameters as a UTF-8 form body through Apache HttpClient. A 200 reply puts
		// the body under KEY_CONTENT. Another status puts httpCode2Errcode's code and a message
		// holding the status. A null response leaves the map empty.
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		HttpResponse httpResponse;
		String strContent;
		Map<String,Object> resultMap = new HashMap<String,Object>();
		String postParams = "";
		
		if (paramsMap != null) {
			Set<String> keys = paramsMap.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				paramPairs.add(new BasicNameValuePair(key, paramsMap.get(key)));
				// This unencoded copy, with a trailing "&", only feeds the debug log; the request
				// itself uses paramPairs.
				postParams += key + "=" + paramsMap.get(key) + "&";			
			}
		}
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		// Redirects are followed, so the status checked below is the final reply's status.
		HttpClientParams.setRedirecting(httpParams, true);
		try {
			HttpPost httpRequest = new HttpPost(strUrl);
			httpRequest.setEntity(new UrlEncodedFormEntity(paramPairs,HTTP.UTF_8));
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			// Turning off expect-continue sends the body at once instead of waiting for a 100
			// Continue reply.
			httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			Log.d("HttpClient", "Post:" + strUrl);
			Log.d("HttpClient", "Post params:" + postParams);
			httpResponse = httpClient.execute(httpRequest);
			if (httpResponse != null) {
				int iStatusCode = httpResponse.getStatusLine().getStatusCode();
				if(iStatusCode == HttpStatus.SC_OK) {
					strContent = EntityUtils.toString(httpResponse.getEntity());
					
					resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
					resultMap.put(KEY_CONTENT,strContent);
					Log.d("HttpClient", "Post response:" + strContent);
				} else {
					resultMap.put(KEY_ERROR_CODE, httpCode2Errcode(iStatusCode));
					resultMap.put(KEY_CONTENT,"服务器返回失败，错误码为:" + iStatusCode);
								
				}
			}

		} catch (IOException e) {
			// IOException is reported as a connection failure; any other exception becomes
			// ERROR_UNKNOWN. Both also set the error exit reason.
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);		
		} catch (Exception e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		}

		return resultMap;
	}
	
	/*********************
	 * 功能: 执行Post请求，直接用于纯文本内容的post，只有一个参数值，没有参数名
	 * 输入: strUrl的基本URL
	 * 输出: 包含下载结果的Map
	 *********************/
	public Map<String,Object> doPostRequestWithSingleParams(String strUrl) {
		// Posts one raw UTF-8 text body with no field name: the value of whichever key the map
		// yields first. All other parameters are dropped. With no parameters, the body is empty.
		// Status handling matches doPostRequest.
		HttpResponse httpResponse;
		String strContent;
		Map<String,Object> resultMap = new HashMap<String,Object>();
		String postParams = "";
		
		if (paramsMap != null) {
			Set<String> keys = paramsMap.keySet();
			if(keys.size() > 0) {
				Iterator<String> itr = keys.iterator();
				String key = itr.next();
				postParams += paramsMap.get(key);
			}
		}
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		try {
			HttpPost httpRequest = new HttpPost(strUrl);
			// The value is sent as it stands, with no form encoding.
			StringEntity se = new StringEntity(postParams, HTTP.UTF_8);			
			httpRequest.setEntity(se);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			httpResponse = httpClient.execute(httpRequest);
			if (httpResponse != null) { 
				int iStatusCode = httpResponse.getStatusLine().getStatusCode();
				if(iStatusCode == HttpStatus.SC_OK) {
					strContent = EntityUtils.toString(httpResponse.getEntity());
					
					resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
					resultMap.put(KEY_CONTENT,strContent);
					Log.d("HttpClient", "Post response:" + strContent);
				} else {
					resultMap.put(KEY_ERROR_CODE, httpCode2Errcode(iStatusCode));
					resultMap.put(KEY_CONTENT,"服务器返回失败，错误码为:" + iStatusCode);
								
				}
			}

		} catch (IOException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);		
		} catch (Exception e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			resultMap.put(KEY_EXIST_REASON, EXIST_FOR_ERROR);
		}

		return resultMap;
	}
	/*********************
	 * 功能: 执行Post请求
	 * 输入: strUrl的基本URL
	 * 输出: 包含下载结果的Map
	 *********************/
	public Map<String,Object> doStreamPostRequest(String strUrl, byte[] dataStream) {
		// Builds a multipart/form-data body by hand on HttpURLConnection: one text part per
		// parameter, then the byte array as a file part.
		Map<String,Object> resultMap = new HashMap<String,Object>();
			
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		
		String strEnd = "\r\n";
		String strPrefix = "--";
		// The boundary is random per request. It already starts with "--", and each delimiter adds
		// another "--", which matches the multipart rule that a delimiter is "--" plus the
		// declared boundary.
		String strBoundary = "--BOUNDARY_"
				+ UUID.randomUUID().toString();
		try {
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + strBoundary);
			
			StringBuilder sb = new StringBuilder();
			if (paramsMap != null) {
				for (Map.Entry<String, String> entry : paramsMap.entrySet()) {

					// Each text part is a delimiter line, a Content-Disposition header naming the
					// field, a blank line, then the raw value.
					sb.append(strPrefix);
					sb.append(strBoundary);
					sb.append(strEnd);
					sb.append("Content-Disposition: form-data; name=\""
							+ entry.getKey() + "\"" + strEnd);
					sb.append(strEnd);
					sb.append(entry.getValue());
					sb.append(strEnd);
				}
			}
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			// String.getBytes() uses the platform default charset for names and values.
			ds.write(sb.toString().getBytes());
			ds.writeBytes(strPrefix + strBoundary + strEnd);
			// The file part always has field name "name" and filename "data", and no Content-Type
			// header of its own.
			ds.writeBytes("Content-Disposition:form-data;name=\"name\";filename=\"data\"" + "\r\n");
			ds.writeBytes(strEnd);
			
			ByteArrayInputStream byteInputStream = new ByteArrayInputStream(dataStream);   
			int bufferSize = 2048;   
			byte[] buffer = new byte[bufferSize];   
			int length = -1;   
			while ((length = byteInputStream.read(buffer)) != -1) {   
			   ds.write(buffer, 0, length);   
			} 
			ds.writeBytes(strEnd);
			// The closing delimiter adds "--" after the boundary to end the multipart body.
			ds.writeBytes(strPrefix + strBoundary + strPrefix + strEnd);
			byteInputStream.close();
			ds.flush();
			
			// This sends the request and waits for the reply; HttpURLConnection throws an
			// IOException for 4xx and 5xx statuses, so those reach the ERROR_CONNECT2NETWORK
			// branch.
			InputStream is = conn.getInputStream();
			StringBuilder sbResponse = new StringBuilder();
			int ch;
			// Each byte becomes one char with no charset decoding.
			while ((ch = is.read()) != -1) {
				sbResponse.append((char) ch);
			}
				 
			resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT,sbResponse.toString());
		} catch (IOException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch (Exception e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			e.printStackTrace();
		}

		return resultMap;
	}
		
	
	/**
     * 将inputstream中的内容读出来并组成一个String返回来
     * @param is
     * @return 读取失败时返回null
     */
    private static String readInputStream(InputStream is) {
		// Joins all lines without line breaks, decoding with the platform default charset. It
		// returns null if a read fails and always closes the reader.
		BufferedReader br = new BufferedReader(new InputStreamReader(is), 8 * 1024);
		StringBuilder sb = new StringBuilder();
		String strLine = null;
		try {
			while ((strLine = br.readLine()) != null) {
				sb.append(strLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally {
			try {
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
    //read data from memory
    public Map<String,Object> doPostStreamRequest(String strUrl, byte[] dataStream) {
        // Posts the array as a raw body of known length. Only a 200 reply with a readable body
        // yields success and content. Any other status, or a null read, returns an empty map.
        Map<String,Object> resultMap = new HashMap<String,Object>();
    	BasicHttpParams basicHttpParams = new BasicHttpParams();

    	HttpConnectionParams.setConnectionTimeout(basicHttpParams, 20 * 1000);//set connection timeout
        HttpConnectionParams.setSoTimeout(basicHttpParams, 30 * 1000);//set socket timeout
        
    	DefaultHttpClient httpClient = new DefaultHttpClient(basicHttpParams);
    	HttpPost httpPost = new HttpPost(strUrl);
    	// dataStream must not be null: its length is read here, before the try, and the exception
    	// would go to the caller.
    	InputStreamEntity isEntity = new InputStreamEntity(new ByteArrayInputStream(dataStream), dataStream.length);
    	httpPost.setEntity(isEntity);
    	HttpResponse httpResponse;
    	
		try {
			httpResponse = httpClient.execute(httpPost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				String respContent = readInputStream(httpEntity.getContent());
				if (respContent != null) {
					resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
					resultMap.put(KEY_CONTENT,respContent);
				}
			}
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch (Exception e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			e.printStackTrace();
    	}
		return resultMap;
    }

	/**
	 * Uploads a file in the same hand-built multipart layout as doStreamPostRequest. The local
	 * bExist only records whether the file exists, so this upload does not poll the cancel flag.
	 */
	public Map<String,Object> doFilePostRequest(String strUrl, String strFilePath) {
		Map<String,Object> resultMap = new HashMap<String,Object>();		
		boolean bExist = FileHelper.isExistFile(strFilePath);
		if (!bExist) {
			// A missing file returns at once with a readable message under KEY_CONTENT and no
			// network use.
			resultMap.put(KEY_ERROR_CODE, ERROR_FILE_NOT_EXIST);
			resultMap.put(KEY_CONTENT, "can not find file " + strFilePath);
			return resultMap;
		}
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		if (paramsMap != null) {
			Set<String> keys = paramsMap.keySet();
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				paramPairs.add(new BasicNameValuePair(key, paramsMap.get(key)));
			}
		}	
		
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, NETTIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, NETTIMEOUT);
		HttpClientParams.setRedirecting(httpParams, true);
		
		String strEnd = "\r\n";
		String strPrefix = "--";
		String strBoundary = "--BOUNDARY_"
				+ UUID.randomUUID().toString();
		try {
			URL url = new URL(strUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive"); // 维持长连接
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + strBoundary);
			
			StringBuilder sb = new StringBuilder();
			if (paramsMap != null) {
				for (Map.Entry<String, String> entry : paramsMap.entrySet()) {

					sb.append(strPrefix);
					sb.append(strBoundary);
					sb.append(strEnd);
					sb.append("Content-Disposition: form-data; name=\""
							+ entry.getKey() + "\"" + strEnd);
					sb.append(strEnd);
					sb.append(entry.getValue());
					sb.append(strEnd);
				}
			}
			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
			ds.write(sb.toString().getBytes());
			ds.writeBytes(strPrefix + strBoundary + strEnd);
			// The filename attribute carries strFilePath exactly as passed in, directories
			// included.
			ds.writeBytes("Content-Disposition:form-data;name=\"name\";filename=\""+ strFilePath + "\"" + "\r\n");
			ds.writeBytes(strEnd);
			
			// The file is copied into the request body in 2 KB chunks.
			FileInputStream fInputStream = new FileInputStream(strFilePath);
			int bufferSize = 2048;   
			byte[] buffer = new byte[bufferSize];   
			int length = -1;   
			while ((length = fInputStream.read(buffer)) != -1) {   
			   ds.write(buffer, 0, length);   
			} 
			ds.writeBytes(strEnd);
			ds.writeBytes(strPrefix + strBoundary + strPrefix + strEnd);
			fInputStream.close();
			ds.flush();
			
			InputStream is = conn.getInputStream();
			StringBuilder sbResponse = new StringBuilder();
			int ch;      
			while ((ch = is.read()) != -1) {
				sbResponse.append((char) ch);
			}
				 
			resultMap.put(KEY_ERROR_CODE, ERROR_SUCCESS);
			resultMap.put(KEY_CONTENT,sbResponse.toString());
		} catch (IOException e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_CONNECT2NETWORK);
			e.printStackTrace();
		} catch (Exception e) {
			resultMap.put(KEY_ERROR_CODE, ERROR_UNKNOWN);
			e.printStackTrace();
		}

		return resultMap;

	}
	
	/*********************
	 * 功能: 根据错误号获取错误描述字符串
	 * 输出: 错误号对应的错误描述字符串
	 *********************/
	public static String getErrorDesc(int nErrorCode) {
		// Maps a result code to a user-facing message. Codes without a case, such as 100 and 201,
		// get the generic unknown-error text.
		String strFinishedDesc = "";
		switch (nErrorCode) {
		case ERROR_SUCCESS:
			strFinishedDesc = "success";
			break;
		case ERROR_SELF_CANCEL:
			strFinishedDesc = "手工取消";
			break;
		case ERROR_INVALID_URL:
			strFinishedDesc = "请求的URL无效";
			break;
		case ERROR_INVALID_PARAM:
			strFinishedDesc = "输入参数无效";
			break;
		case ERROR_CONNECT2NETWORK:
			strFinishedDesc = "无法连接网络，请检查您的网络设置";
			break;
		case ERROR_WRITE_FILE:
			strFinishedDesc = "文件写入失败，您的SD卡可能无法使用";
			break;
		case ERROR_NET_IO:
			strFinishedDesc = "连接网络失败，请检查您的网络设置";
			break;
		case ERROR_SERVER_PACKET:
			strFinishedDesc = "服务器返回报文错误";
			break;
		case ERROR_FILE_NOT_EXIST:
			strFinishedDesc = "请求的文件不存在";
			break;
		case ERROR_BITMAP_DECODED_FAILED:
			strFinishedDesc = "图片打开失败，可能图片路径不存在或者格式错误";
			break;
		case  ERROR_UNKNOWN:
			strFinishedDesc = "系统内部错误";
			break;
		case  ERROR_SERVER_RETURN:
			strFinishedDesc = "服务器返回错误";
			break;
		case  ERROR_NO_SPACE:
			strFinishedDesc = "SD卡可能没有足够的空间";
			break;			
		case  ERROR_CREATE_FILE:
			strFinishedDesc = "文件创建失败";
			break;
		case  ERROR_ALREADY_EXIST:
			strFinishedDesc = "文件已存在";
			break;
		default:
			strFinishedDesc = "未知的异常错误";
		}
		return strFinishedDesc;
	}
	
	/*********************
	 * 功能: 将HTTP状态码转换为错误号
	 * 输出: HTTP状态码对应的错误号
	 *********************/
	public static int httpCode2Errcode(int nHttpCode) { 
		// Every listed status, whether 3xx, 4xx or 5xx, maps to ERROR_INVALID_URL. Any other
		// status maps to ERROR_INVALID_REQUEST: for example, 404 gives 101, while 302 and 504 give
		// 100.
		int nErrcode;
		switch (nHttpCode) {
		case HttpStatus.SC_MULTIPLE_CHOICES:  //300
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_MOVED_PERMANENTLY:  //301
				nErrcode = ERROR_INVALID_URL;
				break;

		case HttpStatus.SC_BAD_REQUEST: //400
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_UNAUTHORIZED:  //401
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_PAYMENT_REQUIRED:  //402
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_FORBIDDEN:  //403
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_NOT_FOUND:   //404
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_METHOD_NOT_ALLOWED: //405
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_NOT_ACCEPTABLE:  //406
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED: //407
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_REQUEST_TIMEOUT:  //408
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_CONFLICT:   //409
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_GONE:  //410
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_INTERNAL_SERVER_ERROR: //500
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_NOT_IMPLEMENTED:  //501
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_BAD_GATEWAY:   //502
				nErrcode = ERROR_INVALID_URL;
				break;
		case HttpStatus.SC_SERVICE_UNAVAILABLE:  //503
				nErrcode = ERROR_INVALID_URL;
				break;
		default:
			nErrcode = ERROR_INVALID_REQUEST;
		}
		return nErrcode;
	}
	
}
