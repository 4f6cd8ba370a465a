/*
 * Stand-in for Expo modules core's Record and Field (see AppContext.kt for why): the host fills a
 * Record's @Field properties from a JavaScript object, key by property name.
 */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
