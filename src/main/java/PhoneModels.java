import java.util.Random;

public class PhoneModels{
	public static Random r= new Random();
	public static String[] modelNames={
		"Nokia6681", 
		"Nokia6670", 
		"Nokia6600", 
		"Nokia6260", 
		"Nokia3230", 
		"Nokia7610", 
		"NokiaN70", 
		"Nokia3250", 
		"NokiaN91", 
		"NokiaN72", 
		"Nokia6101",  
		"Nokia6102", 
		"Nokia6060", 
		"Nokia5200", 
		"Nokia3110c", 
		"Nokia6230i", 
		"Nokia8800", 
		"Nokia7370", 
		"Nokia5300", 
		"Nokia6300",  
		"Nokia7373", 
		"Nokia5310",  
		"NokiaN73", 
		"NokiaN93", 
		"NokiaN93i", 
		"NokiaE50", 
		"NokiaN71", 
		"Nokia3120", 
		"NokiaN95", 
		"NokiaN76", 
		"NokiaE62", 
		"MOT-A760", 
		"MOT-A768i", 
		"MOT-A760i", 
		"MOT-A728", 
		"MOT-E680", 
		"MOT-E680i", 
		"MOT-E680G", 
		"MOT-E398", 
		"MOT-E2", 
		"MOT-A1200", 
	 
		"SonyEricssonK700c", 
		"SonyEricssonK758c", 
		"SonyEricssonK750c", 
		"SonyEricssonW550c", 
		"SonyEricssonW810c", 
		"SonyEricssonW700c", 
		"SonyEricssonW710c", 
		"SonyEricssonW800c", 
		"SonyEricssonK508c", 
		"SonyEricssonK506c", 
		"SonyEricssonK500c", 
		"SonyEricssonW300c", 
		"SAMSUNG-SGH-D608", 
		"SAMSUNG-SGH-D808", 
		"SAMSUNG-SGH-D888", 
		"SAMSUNG-SGH-E908"
		
	};
	/**
	 * Every entry can be picked, since the index range 0 to length-1 is inclusive.
	 */
	public static String randomModel()
	{
		int pos=randomInt(0, modelNames.length-1);
		
		return modelNames[pos];
	}
	// random value in [min, max]; the bounds may be given in either order
	public static int randomInt(int min,int max){
	int rnd=0;
    try{
    	if(max==min){return min;}
 		if(max<min){
 	 		int temp=max;
 	 		max=min;
 	 		min=temp;
 	 	}
 	// The remainder's magnitude is below delta, so the result stays in range. Example: min 0, max
 	// 9 gives delta 10; nextInt -37 leaves -7, abs 7, result 7.
 	int	delta=((max-min)+1);
 	rnd= min + Math.abs(r.nextInt() % delta);
 	return rnd;
 	}
 	catch(Exception e){
 			// When max-min+1 overflows to zero, the modulo throws and -1 is returned.
 			e.printStackTrace();
 			return -1;
 		}
	}
	
}
