public class DeviceProfile {
	
	 /**
	  * These are fixed values: names of 8 characters and a 128 by 128 screen.
	  */
	 public int getNameLength() {
		 return 8;
	 }
	 
	 public int getScreenWidth() {
		 return 128;
	 }
	 
	 public int getScreenHeight() {
		 return 128;
	 }

}
