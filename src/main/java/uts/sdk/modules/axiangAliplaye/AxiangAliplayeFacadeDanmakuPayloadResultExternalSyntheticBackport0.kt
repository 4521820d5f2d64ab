/*
 * Declares a single empty class in this package with no members.
 */
package uts.sdk.modules.axiangAliplaye

class AxiangAliplayeFacadeDanmakuPayloadResultExternalSyntheticBackport0
