package com.dordatix.rentalalarm

import expo.modules.kotlin.exception.CodedException

/** Thrown when a rental alarm spec is invalid. */
class InvalidSpecException :
    CodedException("rental_alarm_invalid_spec", "invalid rental alarm spec", null)
