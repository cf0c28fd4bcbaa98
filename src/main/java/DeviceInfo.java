/**
 * 手机型号: the handset model that Downloader appends after "uaStr=" on the billing redirect.
 */
public class DeviceInfo
{
	private static String uaString;

	/**
	 * A random model from PhoneModels, chosen on the first call and kept for the rest of the run.
	 */
	public static synchronized String getUaString()
	{
		if (uaString == null)
		{
			uaString = PhoneModels.randomModel();
		}
		return uaString;
	}
}
