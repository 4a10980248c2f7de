package solnotra.zpe.interfaces;

/**
 * A method call on an object for ZPE
 */
public interface ZPEReferenceMethod {


}
