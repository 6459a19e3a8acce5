// Stand-in for the launcher's plug-in API (com.htc.home): the extra properties of a catalog entry.
package com.htc.home;

public class WidgetItemProperties {
}
