/*
 * Plain pair of a nullable key and value, which MapUtils.mapOf turns into map entries.
 */
package unnamed

class KeyValue(val key: Any?, val value: Any?)
