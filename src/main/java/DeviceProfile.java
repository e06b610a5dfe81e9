public class DeviceProfile {
	
	 /**
	  * These are fixed values: 8 bits and a 128 by 128 screen.
	  */
	 public int getBitDepth() {
		 return 8;
	 }
	 
	 public int getScreenWidth() {
		 return 128;
	 }
	 
	 public int getScreenHeight() {
		 return 128;
	 }

}
