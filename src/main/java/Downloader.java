/*
 * Runs one HTTP GET or POST on its own thread through a WAP gateway. The request is sent to the
 * gateway address, and the real host goes in the X-Online-Host header. start records the method
 * and spawns the thread. run loops: it connects, writes postData for a POST, follows a 302 by
 * rebuilding url, and otherwise copies the body into responseData. Failures retry until the limit
 * is reached. Callers poll getStatus, which goes -1 idle, 0, 1 connecting, 3 connected, 2 and 4
 * reading, 5 done and -2 error, then read getResponseData. For a POST, setPostData must be called
 * before start.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 在后台线程中经 CMWAP 代理执行 HTTP 请求的下载器
 */
public class Downloader implements Runnable
{
	//状态
	public int status = -1;

	/**
	 * Counts consecutive failures. countRetry stops the loop once it exceeds 5, so at most six
	 * attempts are made. start and each successful read reset it to 0.
	 */
	public int retryCount = 0;

	/**
	 * Volatile because the caller's thread and the download thread both read and write these
	 * fields.
	 */
	public volatile boolean stopped;
	public volatile Thread thread;

	// 目标地址
	public String url;

	private HttpConnection connection;

	// 响应数据
	private byte[] responseData;

	// POST
	private byte[] postData;
	//请求方法, GET 或 POST
	public String method = "";
	
	public Downloader()
	{
		setStatus(-1);
	}

	/**
	 * 启动一个后台线程来运行
	 * 
	 * @param url
	 * @param get true 为 GET, 否则为 POST
	 */
	public synchronized void start(String url, boolean get)
	{
		this.url = url;
		if (get)
		{
			this.method = "GET";
		}
		else
		{
			method = "POST";
		}
		retryCount = 0;
		try
		{
			stopped = false;
			thread = new Thread(this);
			thread.start();
			setStatus(1);
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	/**
	 * Static, so it totals bytes across every Downloader; nothing here resets it.
	 */
	public static int bytesRead = 0;

	public HttpConnection openConnection(final String url) throws IOException
	{
		try
		{
			final HttpConnection h = //经 CMWAP 代理
					(HttpConnection) Connector.open(rewriteUrl(url, true), Connector.READ_WRITE, true);
			h.setRequestProperty("X-Online-Host", rewriteUrl(url, false));
			h.setRequestMethod(method);
			// A POST reads postData.length here, so a null postData throws NullPointerException.
			// run catches it and counts it as a failed attempt.
			if (h.getRequestMethod().equals("POST"))
			{
				h.setRequestProperty("Content-Type", "text/plain");
				h.setRequestProperty("Content-Length", String.valueOf(postData.length));
			}
			return h;
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	// 代理 (WAP 网关) 的 host:port; MainMIDlet sets it from the .jad key "gateway" when present
	public static String gateway = "10.0.0.172:80";

	/**
	 * 服务端地址分割: proxy 为 true 时返回经代理的地址, 否则返回主机名
	 */
	public String rewriteUrl(String url, boolean proxy)
	{
		int p1 = url.indexOf("//");
		int p2 = url.indexOf('/', p1 + 2);

		String proxyUrl;
		String newUrl;

		if (p2 != -1)
		{
			newUrl = url.substring(p1 + 2, p2);
			proxyUrl = "http://" + gateway + url.substring(p2);
		}
		else
		{
			// With no path after the host, the rest of the string is the host and the proxied
			// address is the gateway root.
			newUrl = url.substring(p1 + 2);
			proxyUrl = "http://" + gateway;
		}

		if (proxy)
			return proxyUrl;
		else
			return newUrl;
	}

	public void run()
	{
		setStatus(0);
		// Each pass is one attempt. It ends on a completed read, after a POST body is written,
		// when the retry limit is hit, or when another thread sets stopped.
		while (!stopped)
		{
			try
			{
				setStatus(1);
				connection = openConnection(url);
				setStatus(3);
				if (connection.getRequestMethod().equals("POST"))
				{
					// 写 post data
					OutputStream out = connection.openOutputStream();
					out.write(postData);
					out.close();
					setStatus(5);
					// This ends the loop after the current pass. The response code is still
					// checked and the body read below in the same pass.
					stopped = true;
				}
				// 302 跳转
				int responseCode = connection.getResponseCode();
				// On 302, the next pass requests the Location value, cut just after "uaStr=" and
				// followed by the device UA string. retryCount is untouched, so redirects do not
				// use up retries.
				if (responseCode == HttpConnection.HTTP_MOVED_TEMP)
				{
					String location = connection.getHeaderField("location");
					url = getUaPrefix(location) + DeviceInfo.getUaString();
					connection.close();
				}
				else
				{
					// 读数据流
					setStatus(2);
					InputStream data = connection.openInputStream();
					setStatus(4);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					int datum;
					// Reads one byte at a time, counting each in bytesRead.
					while ((datum = data.read()) != -1)
					{
						bytesRead++;
						os.write(datum);
					}
					responseData = os.toByteArray();
					os.close();
					setStatus(5);
					retryCount = 0;
					data.close();
					connection.close();
					stopped = true;;
				}
			}
			catch (SecurityException e)
			{
				handleError(e);
			}
			catch (NullPointerException e)
			{
				handleError(e);
			}
			catch (IOException e)
			{
				handleError(e);
			}
			catch (Exception e)
			{
				handleError(e);
			}
		}
	}

	/**
	 * 客户端异常处理
	 */
	public void handleError(Exception e)
	{
		e.printStackTrace();
		setStatus(-2);
		// No delay is taken here, so the loop starts the next attempt at once.
		countRetry();
	}

	/**
	 * 重试次数限制
	 */
	public void countRetry()
	{
		retryCount++;
		if (retryCount > 5)
		{
			stopped = true;
		}
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public int getStatus()
	{
		return status;
	}

	public byte[] getResponseData()
	{
		return responseData;
	}

	public void setPostData(byte[] postData)
	{
		this.postData = postData;
	}

	/**
	 * 截取到 "uaStr=" 为止的地址前缀
	 */
	public String getUaPrefix(String x)
	{
		// Keeps everything up to and including "uaStr=". If the marker is absent, indexOf gives -1
		// and the result is the first 5 characters.
		return x.substring(0, x.indexOf("uaStr=") + "uaStr=".length());
	}

	public static int defaultMode = Connector.READ;

	public static long timeoutMillis = 2000L;
}
