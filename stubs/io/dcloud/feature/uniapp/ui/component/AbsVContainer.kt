// Stand-in for the uni-app runtime's parent container of a component; the project reads none of it.
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
