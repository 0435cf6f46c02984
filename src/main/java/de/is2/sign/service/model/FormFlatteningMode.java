package de.is2.sign.service.model;

/**
 * Constant names are lower case and may be stored or parsed by name, so renaming one changes the
 * value that is read back.
 */
public enum FormFlatteningMode {
    /** No manipulation on PDF forms. */
    none,
    /** The documents form fields will be flattened, but the document will not get set to readonly. */
    flatten,
    /**
     * All fields will be flattened. After the last signature the document will be marked as "read only".
     * A subsequent pdf reader / signing component must respect this and must NOT allow further modification. 
     */
    flattenall,
    /** Form will be set to readonly, form fields maybe flattened. */
    makereadonly,
    /**
     * All fields will flattened and the document will get set to read only after ALL signers of the process
     * have signed the document.
     */
    readonlywhensigned
}
