// Stand-in for React Native's ReleaseLevel, which needs React Native's native libraries.
package com.facebook.react.common

/**
 * Only STABLE here; React Native also has EXPERIMENTAL and CANARY.
 */
enum class ReleaseLevel { STABLE }
