/*
 * Turns raw JSON replies to the four comment request types into CommentModelTaskListener calls on
 * the OpenrecApiTask worker thread. onResponse picks a parser by the request's type. Each parser
 * deserializes into ResponseData with the matching payload, then either calls the listener's
 * success method or returns an OpenrecErrorData, which onResponse reports through onError.
 * Transport failures skip parsing and go straight to onError. Every request passed in must be a
 * CommentModelRequestData, since both callbacks cast to it.
 */
package jp.co.dalrizo.openrec.network.task;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import jp.co.dalrizo.openrec.network.OpenrecErrorException;
import jp.co.dalrizo.openrec.network.listener.CommentModelTaskListener;
import jp.co.dalrizo.openrec.network.model.CommentModelRequestData;
import jp.co.dalrizo.openrec.network.model.OpenrecErrorData;
import jp.co.dalrizo.openrec.network.model.RequestData;
import jp.co.dalrizo.openrec.network.model.ResponseData;
import jp.co.dalrizo.openrec.network.model.ResponseNoData;
import jp.co.dalrizo.openrec.response.ApiResponse;
import jp.co.dalrizo.openrec.response.Comment;
import jp.co.dalrizo.openrec.response.CommentList;

public class CommentModelTask extends OpenrecApiTask {

	public static final int GET_COMMENT_LIST = 0;
	public static final int ADD_COMMENT = 1;
	public static final int DEL_COMMENT = 2;
	public static final int REPORT_COMMENT = 3;

	@Override
	public void onHttpError(RequestData requestData,
			OpenrecErrorException httpE) {
		CommentModelTaskListener listener = ((CommentModelRequestData)requestData).listener;
		// Transport errors pass a null URL; only server error replies supply one, via
		// OpenrecErrorData.
		if (listener != null) { listener.onError(requestData.type, httpE.message, null); }

	}

	@Override
	public void onResponse(RequestData requestData, String response) {
		CommentModelTaskListener listener = ((CommentModelRequestData)requestData).listener;
		OpenrecErrorData oeData = null;
		switch (requestData.type) {
		case GET_COMMENT_LIST:
			oeData = sendCommentListItem(requestData, listener, response);
			break;
		case ADD_COMMENT:
			oeData = sendComment(requestData, listener, response);
			break;
		case DEL_COMMENT:
		case REPORT_COMMENT:
			oeData = sendApiResponse(requestData, listener, response);
			break;
		// An unknown type returns at once, so its listener gets neither a success call nor an
		// error call.
		default:
			return;
		}
		// With a null listener the reply is still parsed, but nothing is reported.
		if (oeData != null && listener != null) { listener.onError(requestData.type, oeData.getMessage(), oeData.getUrl()); }
	}

	private OpenrecErrorData sendApiResponse(RequestData requestData, CommentModelTaskListener listener, String response) {
		OpenrecErrorData oeData = null;
        Type type = new TypeToken<ResponseData<ApiResponse>>(){}.getType();
        ResponseData<ApiResponse> resp = OpenrecApiTask.fromJson(response, type);
        if (!SUCCESS_CODE.equals(resp.getStatus())) {
        	oeData = new OpenrecErrorData(resp.getErrorMessage(), resp.getErrorUrl());
        } else {
        	if (listener != null) {
        		// Deletes and reports share one reply shape; the request type decides which
        		// listener method receives the ApiResponse.
        		if (requestData.type == DEL_COMMENT) { listener.onDelResponse(resp.getData()); }
        		else { listener.onReportResponse(resp.getData()); }
        	}
        }
		return oeData;
	}

	private OpenrecErrorData sendComment(RequestData requestData, CommentModelTaskListener listener, String response) {
		OpenrecErrorData oeData = null;
        Type type = new TypeToken<ResponseData<Comment>>(){}.getType();
        ResponseData<Comment> resp = OpenrecApiTask.fromJson(response, type);
        if (!SUCCESS_CODE.equals(resp.getStatus())) {
        	oeData = getErrorData(resp);
        } else {
        	if (listener != null) { listener.onAddResponse(resp.getData()); }
        }
		return oeData;
	}

	private OpenrecErrorData sendCommentListItem(RequestData requestData, CommentModelTaskListener listener, String response) {
		OpenrecErrorData oeData = null;
        Type type = new TypeToken<ResponseData<CommentList>>(){}.getType();
        ResponseData<CommentList> resp;
        try {
            resp = OpenrecApiTask.fromJson(response, type);
        } catch (JsonSyntaxException jse) {
        	ResponseNoData cresp = OpenrecApiTask.fromJson(response);
        	resp = new ResponseData<CommentList>();
        	resp.setStatus(cresp.getStatus());
        	resp.setErrorMessage(cresp.getErrorMessage());
        	CommentList cl = new CommentList();
        	cl.setLastTimeStamp("0");
        	cl.setComments(new ArrayList<Comment>());
        	resp.setData(cl);
        }
        // For example, status "0" leads to onListResponse, while any other status string, such as
        // "-1", leads to onError with the reply's message and URL.
        if (!SUCCESS_CODE.equals(resp.getStatus())) {
        	oeData = getErrorData(resp);
        } else {
        	if (listener != null) { listener.onListResponse(resp.getData()); }
        }
		return oeData;
	}
}
