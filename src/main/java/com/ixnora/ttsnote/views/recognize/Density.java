package com.ixnora.ttsnote.views.recognize;

import com.ixnora.ttsnote.common.CommonTools;

/** dp to pixels for the recognise views: CommonTools.dip2px. */
class Density extends CommonTools {
}
