package solnotra.zpe.interfaces;

/**
 * What every plugin tells about itself.
 */
public interface ZPEPluginSuperClass {
	String getName();
}
