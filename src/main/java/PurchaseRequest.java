/**
 * 激活计费请求: one GET through Downloader (and so through the WAP gateway) to the billing
 * service, carrying the four .jad values. Only the answer body "PAID" records the activation;
 * any other answer, an error or no answer within WAIT_MILLIS writes nothing.
 */
public class PurchaseRequest
{
	// 计费地址; send() appends the query cpid, channelid, appid, price
	public static final String BILLING_URL = "http://billing.example.com/charge";

	// the whole response body (trimmed) that means paid; "UNPAID" or anything else does not
	public static final String PAID = "PAID";

	// the longest time send() waits for the Downloader's thread
	public static final long WAIT_MILLIS = 15000L;

	// from the .jad (MainMIDlet); null when a key is missing, sent as empty
	public static String cpId;
	public static String channelId;
	public static String appId;
	public static String price;

	public PurchaseRequest()
	{
	}

	/**
	 * Sends the request and blocks the calling thread until the answer, the Downloader giving up
	 * after its retries, or WAIT_MILLIS. Writes the save record only on a paid answer.
	 */
	public void send()
	{
		Downloader d = new Downloader();
		d.start(BILLING_URL + "?cpid=" + value(cpId) + "&channelid=" + value(channelId) + "&appid="
				+ value(appId) + "&price=" + value(price), true);
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (d.thread.isAlive() && System.currentTimeMillis() < end)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e)
			{
			}
		}
		if (d.thread.isAlive())
		{
			// 超时: no more tries; a late answer is never read
			d.stopped = true;
			return;
		}
		// responseData is set only by a completed read of a non-302 answer
		byte[] data = d.getResponseData();
		if (data != null && PAID.equals(new String(data).trim()))
		{
			SaveFile.writeSaveData(data);
		}
	}

	private static String value(String s)
	{
		return s == null ? "" : s;
	}
}
