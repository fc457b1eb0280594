package jp.co.dalrizo.openrec.service;

import android.content.Context;
import android.content.Intent;

public class AmazonS3TransferController {
	
	/**
	 * Tool for AmazonS3 uploading
	 * 
	 * @param con
	 * @param entity
	 * @param nicoClientId
	 * @param nicoAuthCodeUrl
	 * @param tags
	 * @param recMode
	 */
	public static void upload(Context con,
							  AmazonS3NetworkService.EntityS3 entity,
							  String nicoClientId,
							  String nicoAuthCodeUrl,
							  String[] tags, final int recMode) {
		// Hands the upload to AmazonS3NetworkService; the extra keys here must match the ones that
		// service reads back, and entity must stay Serializable to travel in the Intent.
		Intent intent = new Intent(con, AmazonS3NetworkService.class);
		intent.putExtra("entity", entity);
		intent.putExtra("upload_tags", tags);
		intent.putExtra("upload_nico_client_id", nicoClientId);
		intent.putExtra("upload_nico_auth_code_url", nicoAuthCodeUrl);
		intent.putExtra("rec_mode", recMode);
		con.startService(intent);
	}
}
