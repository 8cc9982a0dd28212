package com.selvafen.reader;

interface IDownload {
	void download(String filename, String url, IBinder binder);
	void stop(String filename);
	List<String> getDownloadings();
}
