package cool.taomu.box.ioc.entity;

/**
 * Stand-in for the maker's framework (cool.taomu.box.ioc): the scope of a @Binder.
 */
public enum Scope {
	DEFAULT, SINGLETON
}
