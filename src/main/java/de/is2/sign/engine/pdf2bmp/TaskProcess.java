/*
 * Holds an external Process with flags for whether it is in use and thumbmode.
 */
package de.is2.sign.engine.pdf2bmp;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class TaskProcess {
 @Setter
 @Getter
 private Process process = null;

 @Setter
 @Getter
	private boolean inUse = false;
 @Setter
 @Getter
  private boolean thumbmode = false;

}
