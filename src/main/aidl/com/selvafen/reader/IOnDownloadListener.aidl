package com.selvafen.reader;

interface IOnDownloadListener {
	void onStart();
	void progress(long postion, long length);
	void onFinish();
	void onException();
}
