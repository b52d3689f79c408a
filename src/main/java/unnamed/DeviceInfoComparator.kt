package unnamed

/** Imprimantes d'abord, puis par nom sans tenir compte de la casse. */
class DeviceInfoComparator(@Suppress("UNUSED_PARAMETER") kind: Int) : Comparator<Map<*, *>> by (
    compareBy<Map<*, *>> { it["printer"] != true }.thenBy(String.CASE_INSENSITIVE_ORDER) { it["name"] as String }
)
