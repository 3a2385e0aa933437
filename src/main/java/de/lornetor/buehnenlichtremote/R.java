package de.lornetor.buehnenlichtremote;

public final class R {
	public static final class drawable {
		public static int studio_icon			 = 0x7f010000;
		
		private drawable() {}
	}
	
	private R() {}
}
