// Stand-in for the host's utility enum set.
package fleet.util

class EnumSet<E : Enum<E>>(elements: Set<E>) : Set<E> by elements {
  companion object {
    inline fun <reified E : Enum<E>> all(): EnumSet<E> = EnumSet(enumValues<E>().toSet())
  }
}
