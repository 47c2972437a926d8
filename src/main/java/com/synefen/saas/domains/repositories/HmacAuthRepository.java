/*
 * Spring Data repository for HMAC client rows; findByClientId is derived from its name and returns
 * null when no row matches.
 */
package com.synefen.saas.domains.repositories;

import com.synefen.saas.domains.entities.HmacAuthEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HmacAuthRepository extends JpaRepository<HmacAuthEntity, Long> {

    HmacAuthEntity findByClientId(String clientId);
}
