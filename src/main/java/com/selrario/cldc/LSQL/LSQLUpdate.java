/*
 * Builds the text of an update query from a set of field changes: an "update" element that wraps
 * the type element and one element per changed field, with the primary key appended after the
 * update element closes.
 */
package com.selrario.cldc.LSQL;

import com.selrario.cldc.deviceconfiguration.FieldChanges2;
import com.selrario.cldc.util.Log;

import java.util.Enumeration;

public class LSQLUpdate extends LSQLObjectQuery {
	private final FieldChanges2 changes;

	LSQLUpdate(FieldChanges2 changes) {
		super(changes.object());
		this.changes = changes;
	}

	private void debug(String s) {
		Log.debug("LSQLUpdate", s);
	}

	protected void appendFields(StringBuffer buffer) {
		// A changed field is written only when writeField returns true for it, so the other
		// changes are left out of the query.
		for (Enumeration e = this.changes.fieldNames(); e.hasMoreElements(); ) {
			String field = (String) e.nextElement();
			if (this.object.writeField(field))
				appendField(buffer, field);
		}
	}

	private void appendField(StringBuffer buffer, String field) {
		openTag(buffer, field);
		appendData(buffer, this.changes.field(field));
		closeTag(buffer, field);
	}

	public void appendQuery(StringBuffer buffer) {
		openOriginTag(buffer, "update");
		openType(buffer);
		appendFields(buffer);
		closeType(buffer);
		closeTag(buffer, "update");
		appendPrimaryKey(buffer);
	}
}
