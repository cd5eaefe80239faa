/*
 * Calls one SOAP web method through ksoap2 on a background thread and hands the string result to
 * registered listeners. post and postWithCallback add the parameters plus the api key to the
 * request and start a worker thread. The worker optionally shows a progress dialog, calls the
 * service, and reports the method name, the caller's code and the result. The dialog, the toast
 * and, after post, the listener calls go through handlers bound to the main looper, while
 * postWithCallback calls listeners on the worker thread itself. A failed call gives a null result.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fw.whze.R;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Class for communicating with WebApi methods
 *
 */
public class WebServiceClient {
	private String apiKey;
	private String methodName;
	private SoapObject request;
	private SoapSerializationEnvelope envelope;
	private String result;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Caller-chosen value passed back unchanged to listeners, so one listener can tell requests
	 * apart.
	 */
	private int code;
	/**
	 * Null means no progress dialog and no error toast.
	 */
	private String progressMessage;
	private Thread thread;
	private Vector<ResultListener> listeners;
	private Lock lock;
    /**
     * Set only by postWithCallback; true runs listeners on the worker thread, false on the main
     * thread.
     */
    private boolean notifyOnFinish;
    
	/**
	 * Used after post: runs the listeners on the main thread with the fields the worker set.
	 */
	private Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				notifyListeners(methodName, code, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler progressHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(progressMessage);
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Handler dismissHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private Runnable workerTask = new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			// The show message is sent before the call and the dismiss message after it, so on the
			// main queue the dialog appears before it is dismissed.
			if (progressMessage != null) {
				progressHandler.sendEmptyMessage(0);
			}

			result = callService();
			if(!notifyOnFinish) {
				resultHandler.sendEmptyMessage(0); 
			} else {
				notifyListeners(methodName, code, result);
			}
			if (progressMessage != null) {
				dismissHandler.sendEmptyMessage(0);
			}
			Looper.myLooper().quitSafely();
			Looper.loop();
		}
	};
	private Handler errorHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressMessage != null) {
					Toast.makeText(context, R.string.waring_internet_error, 3000).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public WebServiceClient(Context context, int code, String progressMessage, String methodName) {
		this.apiKey = "YOUR_API_KEY";
		this.methodName = methodName;
		this.request = new SoapObject("http://tempuri.org/", this.methodName);
		this.context = context;
		this.result = null;
		this.thread = null;
		this.listeners = new Vector<>();
		this.lock = new ReentrantLock();
		this.code = code;
		this.progressMessage = progressMessage;
	}
	
	public WebServiceClient(Context context, int code, boolean wantLoading, String methodName) {
		this.apiKey = "YOUR_API_KEY";
		this.methodName = methodName;
		this.request = new SoapObject("http://tempuri.org/", this.methodName);
		this.context = context;
		this.result = null;
		this.thread = null;
		this.listeners = new Vector<>();
		this.lock = new ReentrantLock();
		this.code = code;
		if(wantLoading) {
			// The resource text is cast to String; without loading, progressMessage stays null, so
			// no dialog or error toast appears.
			this.progressMessage = (String) context.getResources().getText(R.string.loading);
		}
	}

	public void post(Map<String, Object> params) {
        // The caller's own map gains the Key entry, which is then sent like any other parameter.
        params.put("Key", apiKey);
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			request.addProperty(entry.getKey(), entry.getValue());
		}
		// A fresh thread per call; the result arrives later through the listeners, not from this
		// method.
		thread = new Thread(workerTask);
		thread.start();
	}
	
	public void postWithCallback(Map<String, Object> params) {
		this.notifyOnFinish = true;
        params.put("Key", apiKey);
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			request.addProperty(entry.getKey(), entry.getValue());
		}
		thread = new Thread(workerTask);
		thread.start();
	}
	
	private String callService() {
		envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.bodyOut = request;
		// Uses SOAP 1.1, with dotNet switching ksoap2 to the encoding .NET services expect;
		// MarshalBase64 lets byte arrays be sent as base64.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		MarshalBase64 marshal = new MarshalBase64();
		marshal.register(envelope);

		HttpTransportSE transport = new HttpTransportSE(AppSettings.getInstance(context).getServiceUrl());
		transport.debug = true;


		try {
			// the request carries the api key, so only the method name is logged
			Log.i("WebService.Get",  methodName);
			transport.call("http://tempuri.org/" + methodName, envelope);
			SoapObject response = (SoapObject) envelope.bodyIn;
			Log.i("WebService.Get",  response.toString());
			// The value is read from the property named after the method plus "Result": for method
			// GetList, that is GetListResult.
			return response.getProperty(methodName + "Result").toString();

		} catch (Exception e) {
			// Any failure, including a missing result property, posts the error toast and leads to
			// a null result.
			errorHandler.sendEmptyMessage(0);
			e.printStackTrace();
		}

		return null;
	}
	
	public void addListener(ResultListener l) {
		this.lock.lock();
		try {
			this.listeners.addElement(l);
		} finally {
			this.lock.unlock();
		}
	}
	
	public void notifyListeners(String methodName, int code, String result) {
		try {
			// An exception from one listener ends the loop, so listeners after it are not called
			// for this result.
			Enumeration<ResultListener> e = listeners.elements();
			while(e.hasMoreElements()) {
				e.nextElement().onResult(methodName, code, result);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Receives the method name, the caller's code and the result, which is null after a failed
	 * call.
	 */
	public interface ResultListener extends EventListener {
		public void onResult(String methodName, int code, String result);
	}
}
