package holders;

import java.io.Serializable;

/** The JSON reply a bridge task fills in before it releases the waiting JavaScript thread. */
public final class JsonResultHolder implements Serializable {
    public String value;
}
