package com.selvafen.reader;

interface IOnDownloadListener {
	void onStart();
	void progress(long position, long length);
	void onFinish();
	void onException();
}
