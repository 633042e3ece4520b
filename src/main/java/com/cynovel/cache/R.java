package com.cynovel.cache;

/**
 * Wrapper class for resources required by the library.
 */
public final class R {
	private R() {	
	}
	
	public static final class attr {
		public static final int defaultImage = 2130772075;
		private attr(){			
		}
	}
	public static final class drawable {
		public static final int ic_launcher = 2131230921;
		public static final int placeholder = 2131230992;
		private drawable() {
		}
	}
	public static final class layout {
		public static final int cachedimage = 2131492898;
		private layout() {
		}
	}
	public static final class string {
		public static final int app_name = 2131689506;
		private string() {
		}
	}
	public static final class styleable {	
		public static final int[] CachedImageView = { attr.defaultImage };
		
		public static final int CachedImageView_defaultImage = 0;
		
		private styleable() {
		}
	}
}
