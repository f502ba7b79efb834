package flipboard.create_magazine

import flipboard.model.Magazine

/** The content API's answer to creating a magazine: the new magazine. */
class CreateMagazineResponse {
    lateinit var magazine: Magazine
}
