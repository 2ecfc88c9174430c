// Stand-in for the Expo host (expo-modules-core): only what this module calls.
package expo.modules.kotlin.records

/** A JavaScript object passed to a function, read into the record's @Field properties. */
interface Record

annotation class Field
