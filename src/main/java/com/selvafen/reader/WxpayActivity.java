package com.selvafen.reader;

import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the unpaid order for a book: the book's file name and each order field as "key: value".
 * It takes no payment and opens no book.
 */
public class WxpayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxpay_activity);
		
		String path = getIntent().getStringExtra("path");
		((TextView) findViewById(R.id.wxpay_book)).setText(new File(path).getName());
		
		StringBuilder order = new StringBuilder();
		try {
			JSONObject info = new JSONObject(getIntent().getStringExtra("orderInfo"));
			for (Iterator<String> keys = info.keys(); keys.hasNext();) {
				String key = keys.next();
				if (order.length() > 0)
					order.append('\n');
				order.append(key).append(": ").append(info.opt(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.wxpay_order)).setText(order);
	}
}
