// Stand-in for the host server's io.skylite.common module.
module io.skylite.common {
    exports io.skylite.common.action;
    exports io.skylite.common.lifecycle;
    exports io.skylite.common.unit;
}
