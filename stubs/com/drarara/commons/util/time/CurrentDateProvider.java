// Stand-in for the maker's clock interface (not to be had here).
package com.drarara.commons.util.time;

import java.util.Date;

public interface CurrentDateProvider {

	Date getCurrentDate();
}
