/*
 * Reports replies to generic requests through ResultRequestListener, giving the caller the reply's
 * status string rather than a parsed payload. Requests handed to it must be ResultRequestData,
 * since both callbacks cast to it.
 */
package jp.co.dalrizo.openrec.network.task;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import jp.co.dalrizo.openrec.network.OpenrecErrorException;
import jp.co.dalrizo.openrec.network.listener.ResultRequestListener;
import jp.co.dalrizo.openrec.network.model.OpenrecErrorData;
import jp.co.dalrizo.openrec.network.model.RequestData;
import jp.co.dalrizo.openrec.network.model.ResponseData;
import jp.co.dalrizo.openrec.network.model.ResultRequestData;
import jp.co.dalrizo.openrec.response.ApiResponse;

public class ResultRequestTask extends OpenrecApiTask {

	@Override
	public void onResponse(RequestData requestData, String response) {
		ResultRequestListener listener = ((ResultRequestData)requestData).listener;
		OpenrecErrorData oeData = sendRequest(requestData.type, listener, response);
		if (oeData != null && listener != null) { listener.onError(requestData.type, oeData.getMessage(), oeData.getUrl()); }

	}

	private OpenrecErrorData sendRequest(int type, ResultRequestListener listener, String response) {
		OpenrecErrorData oeData = null;
        Type responseType = new TypeToken<ResponseData<ApiResponse>>(){}.getType();
        ResponseData<ApiResponse> resp = fromJson(response, responseType);
        // Only the status "-1" counts as an error here. Any other status, such as "0" or "2", is
        // passed to onResponse as its message argument.
        if (ERROR_CODE.equals(resp.getStatus())) {
        	oeData = getErrorData(resp);
        } else {
        	if (listener != null) { listener.onResponse(type, resp.getStatus()); }
        }
		return oeData;
	}

	@Override
	public void onHttpError(RequestData requestData,
			OpenrecErrorException httpE) {
		ResultRequestListener listener = ((ResultRequestData)requestData).listener;
		// Transport failures report a null URL along with the exception's message field.
		if (listener != null) { listener.onError(requestData.type, httpE.message, null); }
	}
}
