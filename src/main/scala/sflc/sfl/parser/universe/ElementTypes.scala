/*
 * Declares a fixed set of element-type tags as final vals of a mixin trait. ElementType keeps
 * default reference equality, so tags match by instance, not by name.
 */
package sflc.sfl.parser.universe

trait ElementTypes {

  class ElementType(val name: String) {
    override def toString = name
  }

  /**
   * Runs during trait initialization for each tag below, so an override must not read fields of a
   * subclass that are initialized later.
   */
  def newElementType(name: String) =
    new ElementType(name)

  final val ET_INSTRSELF      = newElementType("instrself")
  final val ET_BUS            = newElementType("bus")
  final val ET_BUS_V          = newElementType("bus_v")
  final val ET_SEL            = newElementType("sel")
  final val ET_SEL_V          = newElementType("sel_v")
  final val ET_REG            = newElementType("reg")
  final val ET_REG_WS         = newElementType("reg_ws")
  final val ET_REG_WR         = newElementType("reg_wr")
  final val ET_MEM            = newElementType("mem")
  final val ET_MODULE         = newElementType("module")
  final val ET_UNKNOWN        = newElementType("<???>")
}
