package com.ibm.webos.draravel;

/** base class for suspended values **/

class SuspendedValue {
}
