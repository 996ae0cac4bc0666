// Stand-in for the MBox client library's listener (the real library can't be had here).
package com.tencent.mbox.cp;

public interface InfoListener
{
	void notify(int procedureId, ResponseInfo status);
}
