// Stand-in for the Tencent Bugly upgrade SDK: one upgrade download (none is ever made).
package com.tencent.bugly.beta.download;

public class DownloadTask {
}
