package elteto.types;

/**
 * Where a declared variable goes: the global, system or template instance section of the heap,
 * the current stack frame, the struct being built, or the temporary section.
 */
public enum EScopeType {
	GLOBAL,
	SYSTEM,
	TEMPLATE,
	LOCAL,
	STRUCT,
	TEMPORARY,
}
