// Stand-in for the uni-app runtime's component data; the project reads none of it.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
